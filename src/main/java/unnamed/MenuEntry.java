package unnamed;

public final class MenuEntry {
	public int flagBits;
	/**
	 * -1 until set, since the constructor doesn't take it.
	 */
	public byte param = -1;
	public int id;
	public EntryOwner owner;
	public String name;

	public MenuEntry(String name, int id, EntryOwner owner,
			int flagBits) {
		this.id = id;
		this.owner = owner;
		this.flagBits = flagBits;
		this.name = name;
	}

	/**
	 * Bit 0x01 marks a submenu, 0x02 a disabled entry, 0x08 linked; bit 0x04 is not read here.
	 */
	public final boolean hasSubmenu() {
		if ((flagBits & 0x01) != 0)
			return true;
		return false;
	}

	public final boolean isDisabled() {
		if ((flagBits & 0x02) != 0)
			return true;
		return false;
	}

	public final boolean isLinked() {
		if ((flagBits & 0x08) != 0)
			return true;
		return false;
	}
}
