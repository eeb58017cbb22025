package com.qq.main;

import java.io.DataInputStream;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import unnamed.AppConfig;
import unnamed.AppContext;
import unnamed.BrowserMain;
import unnamed.MiscUtils;
import unnamed.RecordCache;
import unnamed.Strings;

/**
 * The browser is built once, on the first startApp; startApp is called again after every pauseApp.
 */
public class MainMidlet extends MIDlet
{

	public MainMidlet()
	{
		bFirstStart = true;
	}

	protected void destroyApp(boolean unconditional)
	{
		// If the browser was never built, there is no session to save, so only the db3 store is
		// closed.
		if (manager != null)
		{
			manager.keepSessionOpen = true;
			manager.saveSession();
		} else
		{
			RecordCache.getDb3Instance().closeStore();
		}
	}

	protected void pauseApp()
	{
		if (manager != null)
		{
			manager.browserCanvas.pause();
		}
	}

	protected void startApp()
	{
		if (bFirstStart)
		{
			startBrowser();
		}
	}

	private void startBrowser()
	{
		Strings strings = Strings.getInstance();
		strings.init();
		String instance = AppConfig.appVersion;
		byte curver[] = new byte[3];
		// appVersion must hold at least six digits, read as three two-digit bytes, e.g. "220105"
		// gives {22, 1, 5}. A pair above 127 throws here, outside the try, and startup stops.
		curver[0] = Byte.parseByte(instance.substring(0, 2));
		curver[1] = Byte.parseByte(instance.substring(2, 4));
		curver[2] = Byte.parseByte(instance.substring(4, 6));
		RecordStore rms = null;
		try
		{
			rms = RecordCache.openRecordStore("rmsver", true);
			// An empty version store is treated as a first install: every cache is cleared before
			// the version is written.
			if (rms.getNumRecords() == 0)
			{
				RecordCache.clearAll(true);
				rms.addRecord(curver, 0, curver.length);
			} else
			{
				byte record[] = rms.getRecord(1);
				// Both versions are packed into one int for comparison, e.g. {22, 1, 5} gives
				// 22·65536 + 1·256 + 5 = 1442053.
				int recver = (record[0] & 255) << 16;
				recver += (record[1] & 255) << 8;
				recver += record[2] & 255;
				int curVer = (curver[0] & 255) << 16;
				curVer += (curver[1] & 255) << 8;
				curVer += curver[2] & 255;
				if (recver != curVer)
				{
					// version changed: migrate data kept by older versions
					RecordCache.debugEnabled = true;
					// record[0] is the first pair of the stored version. Below 22, C1 is copied to
					// db0; below 21, D1 entries are migrated as well.
					if (record[0] < 22)
					{
						try
						{
							RecordStore usrRec = RecordCache.openRecordStore("C1", false);
							RecordStore copied = RecordCache.copyStore(usrRec, "C1", "db0");
							if (copied != null)
							{
								RecordCache.closeQuietly(copied);
							}
						}
						catch (Exception ex) { }
					}
					if (record[0] < 21)
					{
						RecordStore recordStore = null;
						try
						{
							recordStore = RecordCache.openRecordStore("D1", false);
							RecordEnumeration recEnum = recordStore.enumerateRecords(null, null, false);
							while (recEnum.hasNextElement())
							{
								byte entry[] = recordStore.getRecord(recEnum.nextRecordId());
								if (entry != null)
								{
									DataInputStream dis = MiscUtils.newDataInput(entry);
									byte recType = dis.readByte();
									int recLen = dis.readInt();
									// A D1 entry is one type byte, a 4-byte length, then that many
									// bytes. Entries whose length does not match are skipped.
									// Types 2 and 5 go to db1, type 1 goes to db2, and other types
									// are dropped.
									if (recLen == entry.length - 5)
									{
										byte recData[] = new byte[recLen];
										dis.read(recData);
										if (recType == 2 || recType == 5)
										{
											RecordCache.getDb1Instance().putRecord(recType, recData, true);
										} else
										if (recType == 1)
										{
											RecordCache.getDb2Instance().putRecord(recType, recData, true);
										}
									}
								}
							}

						}
						catch (Exception ex) { }
						// D1 is closed and deleted even if migration stopped partway, because the
						// exception is swallowed.
						RecordCache.closeQuietly(recordStore);
						RecordCache.deleteStore("D1");
					}
					RecordCache.clearAll(false);
					rms.setRecord(1, curver, 0, curver.length);
				}
			}
			RecordCache.closeQuietly(rms);
		}
		catch (Throwable ex)
		{
			// Any failure removes the version store, so the next start takes the first-install
			// path and clears all caches.
			RecordCache.closeQuietly(rms);
			RecordCache.deleteStore("rmsver");
		}
		bFirstStart = false;
		AppConfig.applyAppProperties(this);
		manager = new BrowserMain(AppContext.getInstance().setMidlet(this));
		manager.startApp();
	}

	BrowserMain manager;
	boolean bFirstStart;
}
