/*
 * Holds the state of one displayed page: its document (content), scroll offsets, focus and text
 * selection. It also has helpers that move focus, caret and scroll in response to navigation.
 * applyPageData loads a response's document and addresses, then refreshItems rebuilds the visible,
 * focusable and name-indexed element lists from content.header, and the scroll and caret methods
 * read element bounds from those lists. Focus is kept as the pair currentItem and focusIndex, an
 * index into visibleItems, so both must change together, as setCurrentItem and selectItem do.
 * Static helpers choose a base address and substitute $name variables with form values.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class PageState
{
	// The page document
	public DataPacket content;
	/**
	 * Reset to false by clearAll.
	 */
	boolean ready;
	public int markIndex = -1;
	// Horizontal scroll offset of the page
    public int scrollBase;
	// Vertical scroll offset (<= 0)
    public int scrollOffset;
	// Height of the visible area
    public int visibleHeight;
	// Font size id of the page
	public byte fontSize;
	/// Start of the text selection
	public int selStartItem = -1, selStartIndex = -1, selStartOffset = -1;
	/**
	 * Caret end of the selection, in the same three coordinates as the start: item index in
	 * content.header, part index in that item's subItems, and character offset in the part's text;
	 * -1 means unset.
	 */
	public int caretItem = -1, caretIndex = -1, caretOffset = -1;
    // The last element of the page
	public PageElement lastItem;
	/**
	 * Set by rebuildVisibleItems when a visible element carries attribute 216 equal to 1; that
	 * element's index becomes focusIndex.
	 */
	public boolean focusFound = false;
	
	// Total height of the page
	public int pageHeight;
	/**
	 * Relative names are resolved against this address; a different value arriving in
	 * applyPageData resets focus and scroll.
	 */
	public String baseUrl;
	public String url;
	public String altText;
	/**
	 * Replaced by any non-null encoding from a response in applyPageData.
	 */
	public String encoding = "UTF-8";
	public int keyCode = 101;
	// Attributes of this page
	public Hashtable attributes = new Hashtable(1);
	public boolean autoFocus = true;
	protected String title;
	public HistoryEntry context;
	// The focused PageElement
	public PageElement currentItem;
	// The elements matched by findByName
	private Vector matchedItems;
	// The elements that can take the focus
	public Vector focusItems = new Vector(5);
	// The elements shown
	public Vector visibleItems = new Vector();
	// Index of the focused element in visibleItems, -1 when none is focused
    public int focusIndex = -1;
    //mapping between names and the object
    public Hashtable nameIndex = null;
    public Hashtable stateMap = null;
    /**
     * Cleared by refreshItems and set to null by clearAll, after which refreshItems skips it.
     */
    private Vector pendingItems = new Vector();
    public int pendingOffset;
    /**
     * Cache filled by the first getLoginFields call; nothing in this class resets it, so later
     * calls return the first result.
     */
    private InputElement[] loginFields;

	/**
	 * top selects AppConfig.topFontSize instead of AppConfig.fontSize as the initial font size id.
	 */
	public PageState(boolean top)
	{
		if(top){
			this.fontSize = AppConfig.topFontSize;
		}else{
			this.fontSize = AppConfig.fontSize;
		}
	}
	
	/**
	 * Rebuilds the derived lists from content after a new document is loaded: visibleItems through
	 * rebuildVisibleItems, then focusItems, nameIndex and an initial focus. pageHeight is copied
	 * from content.height so clampScroll uses the new document's height.
	 */
	public final void refreshItems()
    {
        if (pendingItems!=null)
        {
        	pendingItems.removeAllElements();
        }
        if (visibleItems != null)
        	visibleItems.removeAllElements();
        if (nameIndex!=null)
        	nameIndex.clear();
        if (content!=null)
        {
        	pageHeight = content.height;
        }
        // rebuildVisibleItems may set focusIndex from an element marked with attribute 216, and
        // the default-focus step below then leaves that choice alone.
        this.rebuildVisibleItems();
    	// Header elements of kind 36 are added to focusItems, skipping ones already there;
    	// refreshItems does not clear focusItems, so entries from earlier calls remain.
    	for(int i = 0,j = content == null ? 0 : this.content.header.size(); i < j; i++)
    	{
    		PageElement bm = (PageElement)this.content.header.get(i);
    		if(bm.kind == 36)
    		{
    			if(!this.focusItems.contains(bm))
    				this.focusItems.addElement(bm);
    		}
    	}
    	// The name index is rebuilt only when content.encoding is 1; otherwise nameIndex stays
    	// cleared, or null after clearAll. When two fields share a name the later one in the
    	// header wins, since put replaces the earlier entry.
    	if (content != null && content.encoding == 1)
    	{
    		nameIndex = new Hashtable();
    		for (int i = 0,j = content.header.size();i<j;i++)
    		{
    			PageElement bm = (PageElement)content.header.get(i); 
    			if (bm instanceof InputElement&&((InputElement)bm).name!=null)
    			{
    				nameIndex.put(((InputElement)bm).name, bm);
    			}
    			else if(bm instanceof SelectElement&&((SelectElement)bm).name!=null)
    			{
    				nameIndex.put(((SelectElement)bm).name, bm);
    			}
    			
    		}
    	}
    	// With no focus yet, the first visible element whose kind is not 36 is focused; if every
    	// visible element is kind 36, focusIndex stays 0, the first one.
    	if (visibleItems!=null&&visibleItems.size()>0&&focusIndex==-1)
            {
            	focusIndex = 0;
            	for (int i =0,j = visibleItems.size();i<j;i++)
            	{
            		PageElement bm = (PageElement)visibleItems.elementAt(i);
            		if (bm.kind != 36)
            		{
            			focusIndex = i;
            			break;
            		}
            	}
            }
    	// The bounds check leaves currentItem unchanged when focusIndex points past a shorter
    	// list, for example on an empty page.
    	if (focusIndex >= 0 && focusIndex < visibleItems.size())
    	{
    		currentItem = (PageElement)visibleItems.elementAt(focusIndex);
    	}
        }
	/**
	 * Collects into matchedItems each visible element whose attribute 110, resolved against
	 * baseUrl, equals strName; isMatchedItem then tests membership. Each call discards the
	 * previous matches, and a null strName leaves the list empty.
	 */
	public final void findByName(String strName)
    {
		if (this.matchedItems == null)
			matchedItems = new Vector(1);
		else
			matchedItems.removeAllElements();
		if (strName!=null&&this.visibleItems!=null)
        {
        	int count = this.visibleItems.size();
        	for(int i = 0; i < count; i++)
            {
                PageElement message = (PageElement)visibleItems.elementAt(i);
                String name = message.getAttr((short) 110);
                // The stored name is resolved against baseUrl before it is compared, so relative
                // names match their full form.
                if(name != null && strName.equals(UrlUtil.resolveUrl(message.getAttr((short) 110), this.baseUrl)))
                {
                    matchedItems.addElement(message);
                }
            }
        }
    }
	/**
	 * Fills visibleItems, in header order, with the elements whose isVisible returns true. If
	 * several carry attribute 216 equal to 1, the last one's index is kept in focusIndex;
	 * focusIndex is not reset when none does, so an earlier value survives.
	 */
	public final void rebuildVisibleItems()
    {
        this.focusFound = false;
        if(visibleItems != null)
        {
            visibleItems.removeAllElements();
        } else
        {
            visibleItems = new Vector();
        }
        if(this.content != null && this.content.header != null)
        {
            for(int i = 0,j = this.content.header.size(); i < j; i++)
            {
                PageElement bm = (PageElement)this.content.header.get(i);
                if(bm.isVisible())
                {
                    visibleItems.addElement(bm);
                    if(bm.intAttribute((short) 216) == 1)
                    {
                        focusIndex = visibleItems.indexOf(bm);
                        focusFound = true;
                    }
                }
            }
        }
    }
	/**
	 * Loads a response into this page: content, font size, lastItem, addresses, title and
	 * encoding. It does not rebuild the element lists, so refreshItems must follow before
	 * navigation uses visibleItems. A null response changes nothing.
	 */
	public final void applyPageData(EngineResponse response)
	{
		if(response != null)
		{
			// A fontSize of -1 in the response means keep the current size.
			if(response.fontSize != -1)
				fontSize = response.fontSize;
			this.content = response.content;
	        lastItem = null;
	        // lastItem stays null for an empty or missing header.
	        if(response.content != null && response.content.header != null && response.content.header.size() > 0)
	        {
	            lastItem = (PageElement)this.content.header.get(this.content.header.size() -1);
	            
	        }
	        // A null baseUrl in the response keeps the old base, focus and scroll.
	        String s = response.baseUrl;
			if (s != null){
				// A different base address, compared without case, means a new page, so focus and
				// scroll are reset. The same name keeps the reading position.
				if(!s.equalsIgnoreCase(baseUrl))
				{
					this.focusIndex = -1;
					this.currentItem = null;
					this.scrollOffset = 0;
					this.scrollBase = 0;
					
				}
				baseUrl = s;
			}
			// url and title are replaced even when null, unlike baseUrl and encoding.
			url = response.url;
			String responseEncoding = response.encoding;
			title = response.title;
			if(responseEncoding!=null)
				encoding = responseEncoding;
		}
	}
	/**
	 * True only when an element is focused and it is a SelectElement.
	 */
	public final boolean currentIsSelect()
    {
        if(this.currentItem == null)
            return false;
        if(!(this.currentItem instanceof SelectElement))
			 return false;
		return true;
    }

	/**
	 * Null when nothing is focused or the focused element is last in visibleItems.
	 */
	public final PageElement getItemAfterCurrent()
	{
	    PageElement bm = null;
	    if(this.currentItem != null)
	    	bm = getItemAfter(this.focusIndex);
	    return bm;
	}
	/**
	 * Returns visibleItems element nIndex + 1, or null when nIndex is the last index or beyond; an
	 * nIndex of -1 yields the first element.
	 */
	PageElement getItemAfter(int nIndex)
	{
		PageElement bm = null;
		if(visibleItems == null || visibleItems.size() == 0)
		{
			return null;
		}
		if(nIndex >= visibleItems.size() - 1)
		{
			bm = null;
		} else
		{
			bm = (PageElement)visibleItems.elementAt(nIndex + 1);
		}
		return bm;
	}
	/**
	 * Down: move to the next element if it is within the viewable area,
	 * otherwise scroll the page
	 *@return: the distance scrolled
	 */
	public final int scrollDown()
	{
		int startScroll = this.scrollOffset;
		PageElement next  = getItemAfterCurrent(),
					current;
		Rect currentBounds, nextBounds;
		int i = 1;
		// h is one line step: the font height for fontSize plus the session padding, so a height
		// of 16 and padding of 4 give 20.
		int h = AppConfig.getFontHeightFor(this.fontSize) + SessionManager.getInstance().getPadding(); 
		// With nothing after the focus, the page scrolls down one line: with h 20, scrollOffset
		// -100 and a lower limit of -700, it becomes -120 and 20 is returned.
		if(next == null)
		{
			this.scrollOffset -= h;
			clampScroll();
			return Math.abs(startScroll-this.scrollOffset);
		}
		 current = this.currentItem;
		currentBounds = current.getBounds();
		nextBounds = next.getBounds();
		// An element without bounds ends the move with no change.
		if(nextBounds == null){
			return 0;
		}
		// skip items that start above the bottom edge of the current item
		int index = this.focusIndex;
		// i counts how far past focusIndex the candidate lies; items whose top is above the
		// current item's bottom minus one pixel share its line and are passed over.
		while (nextBounds.y < currentBounds.y+currentBounds.height-1 /* slack */ )
		{
			next = getItemAfter(index + i);
			i++;
			if(next == null)
			{
				this.scrollOffset -= h;
				clampScroll();
				return Math.abs(startScroll-this.scrollOffset);
			} else
			{
				nextBounds = next.getBounds();
				if(nextBounds == null)
					break;
			}
		}	
		// The candidate's top is on screen when its page y plus scrollOffset is at most
		// visibleHeight, so focus can move; otherwise the branch below scrolls two lines without
		// moving focus.
		if(nextBounds.y + this.scrollOffset <= visibleHeight)
		{
			int nexth = nextBounds.y + nextBounds.height, nexty = nextBounds.y;
			int lineH = nextBounds.height;
			// lineH is the candidate's height capped at one line step, the tolerance for staying
			// on the same line.
			if(lineH > h)
				lineH = h;
			PageElement nextNext;
			int curx = currentBounds.x;
			// nExtdis starts as the horizontal distance between the first candidate and the
			// current item. The loop walks on while candidates overlap that candidate's line and
			// each is strictly closer in x, leaving the closest in nextNext. With current x 40 and
			// candidates at x 0, 30 and 80, the distances are 40, 10 and 40, so the one at 30 is
			// kept.
			int dis = 0, nExtdis = nextBounds.x > curx ? (nextBounds.x - curx) : curx - nextBounds.x;
			// search for the 'most linear' item
			do
			{
				nextNext = next;
				next = getItemAfter(index + i);
				i++;
				if(next == null)
					break;
				if ( (nextBounds = next.getBounds()) == null)
					break;
				dis = nextBounds.x > curx ? (nextBounds.x - curx) : curx - nextBounds.x;
				if(nExtdis <= dis)
					break;
				else
					// mark a better item to select
					nExtdis = dis;
			} while(nextBounds.y + nextBounds.height - nexth < lineH ||
					nexty + lineH > nextBounds.y);
			// After the loop nextBounds holds the last element examined, which is the one after
			// the selection unless the list ended, so the scroll test below looks one item ahead.
			selectItem(nextNext);
			if (nextBounds != null &&(nextBounds.y + nextBounds.height + this.scrollOffset >= visibleHeight))
			{
				this.scrollOffset -= h;
				clampScroll();
			} else
			if(currentBounds.y + currentBounds.height + this.scrollOffset >= visibleHeight - h)
			{
				this.scrollOffset -= h;
				clampScroll();
			}
		} else
		{
			// Shifting left by one doubles h, giving a two-line jump.
			this.scrollOffset -= h << 1;
			clampScroll();
		}
		// The result is positive, the distance the page moved down, or 0.
		if(this.scrollOffset > 0)
			this.scrollOffset = 0;
		if(this.scrollOffset != startScroll)
			return Math.abs(this.scrollOffset - startScroll);
		else
			return 0;
	}
	/**
	 * True when the view is at the top and focus is on the first line. With visible elements it
	 * needs scrollOffset 0 and one of three cases: no focus, focus on the first element, or, when
	 * needcurrentItemY is set, the first element's bottom lying more than one pixel below the
	 * focused element's top. With no visible elements it is true when pageHeight or scrollOffset
	 * is 0.
	 */
	boolean isAtStart(boolean needcurrentItemY)
	{
		boolean flag = (visibleItems == null || visibleItems.size() <= 0);
		Rect currentBounds = null, nextBounds = null;
		if(!flag)
		{
			if(currentItem != null)
				currentBounds = currentItem.getBounds();
			PageElement firstItem = (PageElement)visibleItems.elementAt(0);
			if(firstItem != null)
				nextBounds = firstItem.getBounds();
			flag = ((currentItem == null || currentItem == firstItem ||
					(needcurrentItemY && (nextBounds != null && currentBounds != null)
					&& (nextBounds.y + nextBounds.height > currentBounds.y + 1))) && scrollOffset == 0);
		} else
			flag = (pageHeight == 0 || scrollOffset == 0);
		return flag;
	}
    /**
     * Moves focus or scroll upward as the mirror of scrollDown; it returns a negative distance, 0
     * when nothing moved, or -1 when isAtStart reports the top.
     */
    public final int scrollUp()
	{
		if(isAtStart(true))
		{
			return -1;
		}
		int h = AppConfig.getFontHeightFor(this.fontSize) + SessionManager.getInstance().getPadding(); 
		int startScroll = this.scrollOffset;
		PageElement previous = getItemBeforeCurrent();
		// Every assignment to stepSize sets 1, and getItemBefore resets it on each call, so step
		// moves back one element per candidate.
		int step = this.stepSize;
		// With nothing before the focus, the page scrolls up one line unless already at the top,
		// capped at 0: -10 with h 20 becomes 0 and -10 is returned.
		if(previous == null)
		{
			if(this.scrollOffset < 0)
				this.scrollOffset += h;
			else
				return 0;
			if(this.scrollOffset > 0)
				this.scrollOffset = 0;
			return -Math.abs(this.scrollOffset - startScroll);
		}
		Rect currentBounds = currentItem.getBounds(), previousBounds = previous.getBounds();
		int index = this.focusIndex;
		// Passes over earlier items whose bottom lies more than one pixel below the current item's
		// top, treating them as the same line; running out of items scrolls a line as above.
		for (; previousBounds.y+previousBounds.height > currentBounds.y + 1 ; previousBounds = previous.getBounds())
		{
			 previous = getItemBefore(index -step);
			 step+= this.stepSize;
			 if(previous == null)
				{
				if(this.scrollOffset < 0)
					this.scrollOffset += h;
				else
					return 0;
				if(this.scrollOffset > 0)
					this.scrollOffset = 0;
				return -Math.abs(this.scrollOffset - startScroll);
			}
		}
		// If the candidate's bottom is above the view's top, focus stays and the page scrolls up
		// two lines, capped at 0.
		if (previousBounds.y+previousBounds.height + this.scrollOffset <= 0)
		{
			this.scrollOffset += h << 1;
			if(this.scrollOffset > 0)
				this.scrollOffset = 0;
		}
		else
		{
			// prey is the first candidate's bottom and lineH its height capped at h.
			int prey = previousBounds.y+previousBounds.height, lineH = previousBounds.height > h ? h : previousBounds.height;
			int preX = previousBounds.x;
			int extdis = preX > currentBounds.x ? (preX - currentBounds.x) : currentBounds.x-preX;
			PageElement preNext;
			// Mirrors the downward search. It keeps the earlier item with the smallest horizontal
			// distance and stops when the distance grows or the candidate is a full line (lineH)
			// higher.
			while (true)
			{
				preNext = previous;
				previous = getItemBefore(index - step);
				step+=this.stepSize;
				if ( previous == null )
					break;
				 previousBounds =previous.getBounds();
				int dist = previousBounds.x>currentBounds.x?(previousBounds.x-currentBounds.x):currentBounds.x-previousBounds.x;
				if(extdis > dist) {
					extdis = dist;
					if(prey - previousBounds.y - previousBounds.height >= lineH)
						break;
				} else {
					 break;
				}
			}
			// The page then scrolls up one line when the last candidate examined starts above the
			// view, or when the old focus starts within one line of the top; both cases need
			// scrollOffset below 0.
			selectItem(preNext);
			if (previousBounds != null && (previousBounds.y + this.scrollOffset < 0) && (this.scrollOffset < 0))
			{
				this.scrollOffset += h;
				if(this.scrollOffset > 0)
					this.scrollOffset = 0;
			}
			else if(currentBounds.y + this.scrollOffset < h && this.scrollOffset < 0)
			{
				this.scrollOffset += h;
				if(this.scrollOffset > 0)
					this.scrollOffset = 0;
			}
		}
		if(this.scrollOffset != startScroll)
			return -Math.abs(this.scrollOffset - startScroll);
		return 0;
	}
    /**
     * Returns visibleItems element nIndex - 1, or null when nIndex is 0 or less; each call also
     * resets stepSize to 1.
     */
    PageElement getItemBefore(int nIndex)
	{
		stepSize = 1;
		PageElement bm = null;
		if(visibleItems == null || visibleItems.size() == 0)
			return null;
		if(nIndex <= 0)
			bm = null;
		else
			bm = (PageElement)visibleItems.elementAt(nIndex - 1);
		return bm;
	}
	/**
	 * Ignores a null element or a negative index, so a failed lookup cannot clear the focus; the
	 * caller must pass a matching pair.
	 */
	public final void setCurrentItem(PageElement currentItem, int focusIndex)
	{
        if(currentItem == null || focusIndex < 0)
            return;
        this.currentItem = currentItem;
        this.focusIndex = focusIndex;
    }

    /**
     * Focuses the first visible element at index 0; an empty or null list changes nothing.
     */
    void selectFirst()
	{
		if(visibleItems == null || visibleItems.size() == 0)
			return;
		PageElement bm = (PageElement)visibleItems.firstElement();
		setCurrentItem(bm, 0);
	}
	/**
	 * Focuses the last visible element with its index; an empty or null list changes nothing.
	 */
	void selectLast()
	{
		if(visibleItems == null || visibleItems.size() == 0)
			return;
		PageElement bm = (PageElement)visibleItems.lastElement();
		setCurrentItem(bm, visibleItems.size() - 1);
	}
	
	/**
	 * @return PageElement the item before the current one
	 */
	public final PageElement getItemBeforeCurrent()
	{
		PageElement bm = null;
		if(this.currentItem != null)
			bm = getItemBefore(this.focusIndex);
		return bm;
	}
    /**
     * Focuses node only when it is in visibleItems, taking focusIndex from its position; a null or
     * invisible node returns false and leaves focus unchanged.
     */
    boolean selectItem(PageElement node)
	{
        int index = -1;
		if(node != null)
			if(visibleItems != null)
				index = visibleItems.indexOf(node);
		if(node != null && index >= 0)
		{
		    this.currentItem = node;
		    focusIndex = visibleItems.indexOf(this.currentItem);
			return true;
		} else
		{
			return false;
		}
	}
	/**
	 * Distance added to the backward search in scrollUp for each candidate.
	 */
	int stepSize = 1;

    /**
     * True only when message was among the latest findByName matches; false before any search.
     */
    public final boolean isMatchedItem(PageElement message)
    {
        if(this.matchedItems != null)
        {
            int nIndex = matchedItems.indexOf(message);
            if(nIndex != -1)
                return true;
            else
                return false;
        } else
        {
            return false;
        }
    }
    /**
     * Picks the address to resolve against: baseUrl, else url, else a fixed default address; a
     * null state also gets the default.
     */
    public static String resolveUrl(PageState state){
        String resUrl = null;
        if(state!=null){
            if(state.baseUrl!=null) 
                resUrl = state.baseUrl;
            else 
            {
                if (state.url!=null) 
                    resUrl = state.url; 
            }
        }
        if (resUrl==null) 
            resUrl="http://portal.example/"; 
        return resUrl;
    }
    /**
     * Sets the element lists and name index to null and marks the page not ready; refreshItems and
     * rebuildVisibleItems recreate or skip the null lists. content, focus and scroll are left as
     * they are.
     */
    public final void clearAll()
	{
		if(this.pendingItems != null)
		{
			this.pendingItems.removeAllElements();
			this.pendingItems = null;
		}
		if(this.visibleItems != null)
		{
			this.visibleItems.removeAllElements();
			this.visibleItems = null;
		}
		if (nameIndex!=null)
		{
			nameIndex.clear();
			nameIndex = null;
		}
		this.matchedItems = null;
		this.ready = false;
	}
	
	
	/**
	 * find out the login fields of the page
	 * @return two fields of the page, an entry is null if not found. 
	 * the first is username, the second is password.
	 */
	public final InputElement[] getLoginFields()
	{
		// The first result is cached and returned as the same array on later calls, even when both
		// entries are null.
		if(this.loginFields != null)
			return loginFields;
		loginFields = new InputElement[2];
		if(this.content != null && this.content.header != null)
		{
			for(int i = 0, j = this.content.header.size(); i < j; i++)
			{
				PageElement bm = (PageElement)this.content.header.get(i);
				boolean bFound = false;
				// A password field is either an input of type 1, or a type 0 input whose name or
				// attribute 114 looks like a password name.
				if(bm instanceof InputElement)
				{
					InputElement field = (InputElement)bm;
					if(field.type == 1)
					{
						bFound = true;
					} else if(field.type == 0)
					{
						if(isPasswordName(field.name))
							bFound = true;
						else if(isPasswordName(field.getAttr((short) 114)))
							bFound = true;
					}
					if(bFound)
					{
						loginFields[1] = field;
						break;
					}
				} else
				{
					// href submit. need to verify all parameters
					 if(bm.intAttribute((short) 12) == 99)
					 {
						 String url = bm.getAttr((short) 127);
						 // if no password in url, just ignore.
						 if(isPasswordName(url))
						 {
							 // Attribute 160 is parsed as a $name or $(name) reference, and its
							 // name is looked up in nameIndex to reach the input field.
							 String []pairs = parseVariable(bm.getAttr((short) 160));							
							 String name = pairs == null ? null: pairs[0];
							 if(name != null)
							 {
								 // Depends on nameIndex, which refreshItems builds only for
								 // encoding 1; without it nothing is found.
								 PageElement object = nameIndex == null ? null : (PageElement)nameIndex.get(name);
								 if(object instanceof InputElement)
								 {
								     InputElement field = (InputElement)object;
									 if(field.type == 1 || field.type == 0)
									 {
										 loginFields[1] = field;
									     break;
									 }
								 }
							 }
						 }
					 }
				}
			}
			// find username field: the nearest text field before the password field
			if(loginFields[1] != null)
			{
				int index = this.content.header.indexOf(loginFields[1]);
				// Searches backward for the nearest kind 0 field.
				for(int i = index -1; i >= 0; i--)
				{
					PageElement bm = (PageElement)this.content.header.get(i);
					if(bm instanceof InputElement)
					{
						InputElement field = (InputElement)bm;
						if(field.type == 0)
						{
							loginFields[0] = field;
							break;
						}
					}
				}
			}
		}
		return loginFields;
	}

	/**
	 * The test ignores case: it is true for names ending in password, pwd or passwd, or equal to
	 * pass or p. So userPassword and login_pwd match, while pass1 does not.
	 */
	private static boolean isPasswordName(String name)
	{
		if(name == null)
			return false;
		name = name.toLowerCase();
		if(name.endsWith("password") || name.endsWith("pwd") || name.endsWith("passwd") 
				|| name.equals("pass")  || name.equals("p"))
			return true;
		else 
			return false;
	}
	public final void removeAttribute(String name)
	{
		if(name != null)
			attributes.remove(name);
	}
	 /**
	  * Snapshot of the selection in the order setSelectionState expects: start item, index and
	  * offset, then caret item, index and offset.
	  */
	 public final int[] getSelectionState()
     {
         return new int[] {
             selStartItem, selStartIndex, selStartOffset, caretItem, caretIndex, caretOffset
         };
     }
     /**
      * state must hold at least six entries in getSelectionState's order.
      */
     public final void setSelectionState(int state[])
     {
    	selStartItem = state[0];
		selStartIndex = state[1];
		selStartOffset = state[2];
		caretItem = state[3];
		caretIndex = state[4];
		caretOffset = state[5];
     }
	// Scrolls the caret into view
	 int scrollToCaret()
     {
         int startScroll = scrollOffset;
         int height = AppConfig.getFontHeightFor(fontSize) + SessionManager.getInstance().getPadding();
         // sa holds the caret's x, y and height. If its bottom plus one line passes the view's
         // bottom, the page scrolls so that bottom sits one line above it; if its top minus a line
         // is above the view, the caret's top moves one line down. With y 500, height 20,
         // visibleHeight 300 and h 20, scrollOffset becomes 300 - 20 - 520 = -240.
         int sa[] = getItemBounds(caretItem, caretIndex, caretOffset);
         if(sa[1] + sa[2] + scrollOffset + height > visibleHeight)
             scrollOffset = (-sa[1] - sa[2]) + visibleHeight - height;
         else
         if((sa[1] - height) + scrollOffset < 0)
             scrollOffset = -sa[1] + height;
         clampScroll();
         // Positive when the page moved down, negative when it moved up.
         return startScroll - scrollOffset;
     }

    /**
     * An element without subItems is its own single part and index is ignored; otherwise index
     * must be a valid subItems index. The text comes from attribute 155.
     */
    public static String getTextAt(PageElement message, int index)
     {
         if(message.subItems == null)
             return message.getAttr((short) 155);
         else
             return message.subItems[index].getAttr((short) 155);
     }

    /**
     * Chooses the part the same way as getTextAt but returns the part element itself.
     */
    static PageElement getPartAt(PageElement message, int index)
     {
         if(message.subItems == null)
             return message;
         else
             return message.subItems[index];
     }

	 /**
	  * Moves the caret one position back: first within the part, then to the end of the previous
	  * part, then to the end of the last part of the nearest earlier textual item. If there is no
	  * earlier textual item the caret stays. The return value is scrollToCaret's distance.
	  */
	 public final int moveCaretBackward()
     {
         if(caretOffset > 0)
         {
             caretOffset--;
         } else
         if(caretIndex == 0)
         {
             DataBuffer header = content.header;
             for(int i = caretItem - 1; i >= 0; i--)
             {
                 PageElement message = (PageElement)header.get(i);
                 if(message.isTextual())
                 {
                     caretItem = i;
                     // Setting the offset to text.length places the caret after the last
                     // character.
                     caretIndex = message.subItems == null ? 0 : message.subItems.length - 1;
                     String text = getTextAt(message, caretIndex);
                     // A last part with no text is skipped like one below.
                     if(text == null)
                         moveCaretBackward();
                     else
                         caretOffset = text.length();
                     break;
                 }
             }

         } else
         {
             caretIndex--;
             PageElement message = (PageElement)content.header.get(caretItem);
             String text = getTextAt(message, caretIndex);
             if(text == null)
                 moveCaretBackward();
             else
                 caretOffset = text.length();
         }
         return scrollToCaret();
     }

	 /**
	  * Returns x, y and height of a caret position in page coordinates. x adds the rendered width
	  * of the text before offset, so offset must not exceed the text length; non-textual items
	  * give the element's own position.
	  */
	 public final int[] getItemBounds(int item, int sub, int offset)
     {
         PageElement message = (PageElement)content.header.get(item);
         Font font = AppConfig.getFontForSize(fontSize);
         int ax = message.x;
         int ay = message.y;
         int bh = message.height;
         if(message.isTextual())
             if(message.subItems == null)
             {
                 if(message.getAttr((short) 155) != null)
                     ax += font.stringWidth(message.getAttr((short) 155).substring(0, offset));
             } else
             {
                 PageElement part = message.subItems[sub];
                 String str = getTextAt(message, sub);
                 ax = part.x;
                 if(str != null)
                     ax += font.stringWidth(str.substring(0, offset));
                 ay = part.y;
                 bh = part.height;
             }
         return new int[] {
             ax, ay, bh
         };
     }

    public final int setCaretFromPoint(int x, int y)
     {
         int distance = 0;
         int height = AppConfig.getFontHeightFor(fontSize) + SessionManager.getInstance().getPadding();
         Font font = AppConfig.getFontForSize(fontSize);
         int startScroll = scrollOffset;
         // A tap within two line steps of the view's top scrolls up a line, and one within two
         // steps of its bottom scrolls down a line; the returned distance is negative or positive
         // to match.
         if(y < height * 2)
         {
             /*scroll up*/
        	 scrollOffset += height;
             if (scrollOffset>0)
             {
            	 scrollOffset = 0;
             }
             distance = -Math.abs(scrollOffset - startScroll);
         } else
         if(y > visibleHeight - height * 2)
         {
             scrollOffset -= height;
             clampScroll();
             distance = Math.abs(scrollOffset - startScroll);
         }
         int itemEnd = content.header.size() - 1;
         // dy converts the screen y into page y; scrollOffset is at most 0, so y 50 with
         // scrollOffset -200 is 250 into the page.
         int dy = y - scrollOffset;
         int it[] = {
             -1, -1, -1
         };
         for(int item = 0; item <= itemEnd; item++)
         {
             PageElement message = (PageElement)content.header.get(item);
             int sub;
             if(!message.isTextual())
                 continue;
             int partEnd = message.subItems == null ? 1 : message.subItems.length;
             for(sub = 0; sub < partEnd; sub++)
             {
                 PageElement part = getPartAt(message, sub);
                 String text = part.getAttr((short) 155);
                 if(text == null || !part.getBounds().contains(x, dy))
                     continue;
                 it[0] = item;
                 it[1] = sub;
                 int offset;
                 // offset becomes the first position whose prefix width reaches x - part.x, or the
                 // text length. With part.x 10, x 25 and characters 6 pixels wide, prefix widths
                 // 0, 6, 12 and 18 give offset 3.
                 for(offset = 0; offset < text.length() && font.stringWidth(text.substring(0, offset)) < x - part.x; offset++);
                 it[2] = offset;
                 break;
             }

             // Stops at the first textual part containing the point; a part was found exactly when
             // sub ended below partEnd.
             if(sub < partEnd)
                 break;
         }

         // A point on no text leaves the caret unchanged, though any scroll above has already
         // happened.
         if(it[0] >= 0 && it[1] >= 0)
         {
             caretItem = it[0];
             caretIndex = it[1];
             caretOffset = it[2];
         }
         return distance;
     }
	
    /**
     * Builds the text from a start (si, ssi, so) to an end (ei, esi, eo) in data's header, in the
     * same item, part and offset coordinates as the selection fields. The start must not follow
     * the end, as normalizeSelection ensures. Non-textual items and parts with null text add
     * nothing.
     */
    String getSelectedText(DataPacket data, int si, int ssi, int so, int ei, int esi, int eo)
    {
        StringBuffer sb = new StringBuffer();
        int fontHeight = AppConfig.getFontHeightFor(fontSize) + SessionManager.getInstance().getPadding();
        // y starts so high that y + fontHeight equals Integer.MAX_VALUE without overflow, so the
        // first item never gets a newline.
        int y = 0x7fffffff - fontHeight;
        for(int item = si; item <= ei; item++)
        {
            PageElement message = (PageElement)data.header.get(item);
            if(!message.isTextual())
                continue;
            // A newline is added when an item begins at least one line step below the last part of
            // the previous textual item.
            if(message.y >= y + fontHeight)
                sb.append('\n');
            y = message.subItems == null ? message.y : message.subItems[message.subItems.length - 1].y;
            int begin = 0;
            int end = message.subItems == null ? 1 : message.subItems.length;
            for(int sub = begin; sub < end; sub++)
            {
                if(item == si && sub < ssi)
                    continue;
                if(item == ei && sub > esi)
                    break;
                int beginOffset = -1;
                int endOffset = -1;
                // Offsets only trim the boundary parts; a part that is both start and end is cut
                // to the range so to eo.
                if(item == si && sub == ssi)
                    beginOffset = so;
                if(item == ei && sub == esi)
                    endOffset = eo;
                String text = getTextAt(message, sub);
                if(text == null)
                    continue;
                if(beginOffset < 0 && endOffset < 0)
                {
                    sb.append(text);
                } else
                {
                    if(beginOffset < 0)
                        beginOffset = 0;
                    if(endOffset < 0)
                        endOffset = text.length();
                    sb.append(text.substring(beginOffset, endOffset));
                }
            }

        }

        return sb.toString();
    }
    /*******
     * swap caret and start when the caret lies before the start.
     */
     public final void normalizeSelection()
     {
    	// Positions compare by item, then part index, then offset, so after a swap selStart is at
    	// or before the caret.
    	boolean caretBeforeStart = caretItem < selStartItem
    			|| caretItem == selStartItem && caretIndex < selStartIndex
    			|| caretItem == selStartItem && caretIndex == selStartIndex && caretOffset < selStartOffset;
        if(caretBeforeStart)
            this.swapSelectionEnds();
     }

     /**
      * Exchanges all three coordinates of the selection start and the caret.
      */
     public final void swapSelectionEnds()
     {
         int item = selStartItem;
         int offset = selStartOffset;
         int index = selStartIndex;
         selStartItem = caretItem;
         selStartIndex = caretIndex;
         selStartOffset = caretOffset;
         caretItem = item;
         caretOffset = offset;
         caretIndex = index;
     }
     // Returns page with its variables replaced by the values of the elements in table
    public static String expandVariables(Hashtable table, String page, boolean submit)
    {
		 // A null or empty page returns an empty string. Each key of table is a variable name
		 // mapped to a form element, and occurrences of $key, or of $(key up to the next ')', are
		 // replaced in turn by that element's value. The $( form is used for all keys once page
		 // contains it after position 0, and substitution stops when no $ appears after position
		 // 0.
		 if(page ==null || page.length()==0) return "";
			PageElement bm = null;
			Enumeration e = table.keys();
			while(e.hasMoreElements())
		 	{
				String key = (String)e.nextElement();
				boolean brace = false;
				if(page.indexOf("$(")>0)
				{
			       brace=true;
				}
				else if(page.indexOf("$")<=0)
				{
			       break;
				}
				int tail=-1;
				int s;
				String rep;
				if(key.length() > 0){
					int len = key.length();
					while(true){
						if(brace){
							rep = "$("+key;
							s = page.indexOf(rep,tail);
							if(s>0)
			    				tail = page.indexOf(')', s);
						}else{
							// For page a=$user&b=1 and key user, s is 2 and tail is 2 + 4 = 6, the
							// last character of $user, so the result is a= followed by the value
							// and then &b=1.
							rep = "$"+key;
							s = page.indexOf(rep,tail);
			        		if (s>0)
			           			tail = s+len;
						}
					// A match at position 0 is not replaced, since s must be above 0.
					if(s>0&&tail>0){
						String sub1 = page.substring(0,s);
			    		String sub2 = page.substring(tail+1);
			    		String st = "";
			    		// InputElement values and the selected SelectElement option are URL-escaped. A
			    		// SelectElement with nothing selected uses attribute 160.
			    		bm =(PageElement)table.get(key);
		    			if(bm instanceof InputElement){
		    				if ((st=((InputElement)bm).content)==null){
		    					st = "";		    			}
		    				if (st.length()!=0) st = UrlUtil.encode(st, true);
		    			}else if(bm instanceof SelectElement){
		    				SelectElement hy = (SelectElement)bm;
		    				if ( hy.selectedIndex>=0){
		    					st += UrlUtil.encode(((OptionElement)hy.children.elementAt(hy.selectedIndex)).value,true);
		    				}else{
		    					st+= UrlUtil.encode(hy.getAttr((short) 160),true);
		    				}
		    			}
		    			page = sub1 + st +sub2;
		    		}else{
		    			break;
		    		}
					}
				}
		 	}
		 return page;

    }

	/**
	 * Parses a variable reference
	 * @param variable
	 * @return string array:
	 *        [0]: variable name(non-null)
	 *        [1]: escaping type (noesc if not given)
	 */
	public static String []parseVariable(String variable)
	{
		String []res = null;
		if(variable == null || variable.length() <= 0 || variable.charAt(0) != '$'){
			// MUST start with '$'
		}else {
			// $(user:url) gives name user with escaping url, and $user gives user with noesc; a
			// string not starting with $ yields null.
			int left = variable.indexOf('(', 1), right;
			String name, escaping="noesc";
			if(left >= 0){
				left++;
				right = variable.lastIndexOf(')');
				int split = variable.indexOf(':', left);
				if(split >= 0) {
					name = variable.substring(left, split);
					escaping = variable.substring(split+1, right);
				} else {
					// no escaping type given.
					name = variable.substring(left, right);
				}
			}else {
				name = variable.substring(1);			
			}
			res = new String[2];
			res[0] = name;
			res[1] = escaping;
		}
		return res;
	}
	
	public final void clampScroll()
    {
        // Lower bound on scrollOffset is visibleHeight minus pageHeight; with visibleHeight 300 and
        // pageHeight 1000 it cannot go below -700. The upper bound of 0 is applied second, so a
        // page shorter than the view always ends at 0.
        if(scrollOffset < visibleHeight - pageHeight)
            scrollOffset = visibleHeight - pageHeight;
        if(scrollOffset > 0)
            scrollOffset = 0;
    }
}
