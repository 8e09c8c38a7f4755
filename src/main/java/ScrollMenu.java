/*
 * Keeps one static, vertically scrolling text list. reset clears it, addItem fills it, and
 * setBounds, setItemHeight and setColors fix its geometry and highlight. selectedIndex and
 * topIndex track the highlighted item and the first visible one. The selection moves by key
 * through selectNext and selectPrevious, or by pointer through handlePress, and paintList draws
 * the visible rows into ReaderCanvas.graphics. paintList also copies the highlighted row's
 * background, so paintSelectionMarquee can later scroll a label too wide for the list back and
 * forth, pausing at each end.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScrollMenu
{
	private static int listLeft;
	private static int listTop;
	private static int listWidth;
	private static int listHeight;
	private static int itemHeight;
	
	private static int savedClipX;
	private static int savedClipY;
	private static int savedClipWidth;
	private static int savedClipHeight;	
	
	private static int fillR,fillG,fillB;
	private static int borderR,borderG,borderB;
	
	private static int selectionClicked;
	
	public  static int selectedIndex;
    public  static int topIndex;
	
	/**
	 * Created by reset, so reset must run before addItem or any method that reads the list.
	 */
	static Vector items;

	private static Image leftCap,rightCap;
	private static Image selectionImage;
	
	/**
	 * Marquee state is set by paintList for the selected row and advanced one pixel per
	 * paintSelectionMarquee call.
	 */
	private static int marqueeStep;
	private static int marqueeOffset;
	private static int marqueeLength;
	private static int textX;
	private static int marqueeY;
	private static int marqueeStartTime;
	private static String selectedText;
	private static int fontHeight;
	private static boolean marqueeActive;

	public static void setItemHeight(int height)
	{
		itemHeight = height;
	}
	
	public static void reset()
	{
		if(items!=null) items.removeAllElements(); else items = new Vector();
		selectionClicked = 0;
		topIndex=0;
		selectedIndex=0;
		// The glyph height read here is used later to centre text vertically in each row.
		fontHeight = ScrollText.getGlyphHeight();
	}
		
	public static void setBounds(int x,int y,int w,int h)
	{
		listLeft 	    = x;
		listTop         = y;
		listWidth       = w;
		listHeight      = h;
	}

	public static void setColors(int borderRed,int borderGreen,int borderBlue,int fillRed,int fillGreen,int fillBlue)
	{
		fillR   = fillRed;
		fillG   = fillGreen;
		fillB   = fillBlue;
		borderR = borderRed;
		borderG = borderGreen;
		borderB = borderBlue;
	}
	
	public static void addItem(String item)
	{
	   items.addElement(item);  
	}
	
	public static void selectNext()
	{
		int last = items.size()-1;
		if(selectedIndex < last)
		{
			selectedIndex++;
			// Scrolls down one row when the new selection's bottom edge passes listHeight. With
			// itemHeight 20, listHeight 60 and topIndex 0, selecting index 3 gives 80 > 60, so
			// topIndex becomes 1.
			if((selectedIndex-topIndex)*itemHeight+itemHeight > listHeight)
				if(topIndex<last)
					topIndex++;
		}
		else
		{
			// Past the last item the selection wraps to the top of the list.
			selectedIndex = 0;
			topIndex = 0;
		}
	}
	
	public static void selectPrevious()
	{
		int last = items.size()-1;

		if(selectedIndex > 0)
		{
			selectedIndex--;
			if(selectedIndex == topIndex-1)
				if(topIndex>0)
					topIndex--;
		}
		else
		{
			// From the first item the selection wraps to the last one. If the list is taller than
			// the view, topIndex is set so the last item sits in the bottom row; with 10 items,
			// itemHeight 20 and listHeight 60 that gives 9-(3-1) = 7.
			selectedIndex = last;
				
			if((last+1)*itemHeight > listHeight)
				topIndex = last-(listHeight/itemHeight-1);
		}
	}
	
	public static int getSelectedIndex()
	{
	   return selectedIndex;
	}
	
	public static String getSelectedItem()
	{
	   return items.elementAt(selectedIndex).toString();
	}
	
	public static int getItemCount()
	{
	   return items.size();
	}
	
	public static int getContentHeight()
	{
	   return items.size()*itemHeight;
	}
	
	public static void selectIndex(int index)
	{
	   // Replays selectNext from the top, so topIndex ends where stepping by keys would leave it.
	   // An index past the last item wraps around.
	   topIndex=0;
	   selectedIndex=0;
	   
	   for(int n=0;n<index;n++)
			ScrollMenu.selectNext();		
	}
	
	//
	// Selection marquee procedure
	//

	public static void paintSelectionMarquee()
	{
		// These local copies shadow the static saved-clip fields, so the clip restored at the end
		// is the one in force on entry.
		int savedClipX      = ReaderCanvas.graphics.getClipX();
		int savedClipY      = ReaderCanvas.graphics.getClipY();
		int savedClipWidth  = ReaderCanvas.graphics.getClipWidth();
		int savedClipHeight = ReaderCanvas.graphics.getClipHeight();
				
		ReaderCanvas.graphics.setClip(listLeft,listTop,listWidth,listHeight);		
		
		// Only labels wider than the list width minus 10 pixels get a positive length and scroll.
		if(marqueeLength>0)
		{
			// While marqueeActive is set, the text stays still until 800 ms have passed since
			// marqueeStartTime.
			if(!marqueeActive)
			{
				// Each step redraws the saved highlight background and the text at its new offset.
				// The saved end caps are then drawn over the edges, so the moving text does not
				// cover the border.
				ReaderCanvas.graphics.drawImage(selectionImage,listLeft,listTop+(selectedIndex-topIndex)*itemHeight,Graphics.TOP | Graphics.LEFT);
				ScrollText.drawText(selectedText,textX+marqueeOffset,marqueeY);
				ReaderCanvas.graphics.drawImage(leftCap,listLeft,listTop+(selectedIndex-topIndex)*itemHeight,Graphics.TOP | Graphics.LEFT);
				ReaderCanvas.graphics.drawImage(rightCap,listLeft+listWidth-4,listTop+(selectedIndex-topIndex)*itemHeight,Graphics.TOP | Graphics.LEFT);
				
				marqueeOffset+=marqueeStep;
				    
				// At either end, offset 0 or -marqueeLength, the direction flips and a new pause
				// begins.
				if(marqueeOffset==0 || -marqueeOffset==marqueeLength)
				{
					marqueeActive     = true;
					marqueeStep       = -marqueeStep;
					marqueeStartTime  = (int)System.currentTimeMillis();
				}
	
				ReaderCanvas.instance.flushFrame();
	        }
        }
			
		if(marqueeActive)
			if((int)System.currentTimeMillis()-marqueeStartTime > 800)
				marqueeActive = false;
 	   
		ReaderCanvas.graphics.setClip(savedClipX,savedClipY,savedClipWidth,savedClipHeight);		
	}
	
	//
	// Copy a region of the back buffer into a new image
	//

	
	private static Image cropImage(int x,int y,int w,int h)
	{
	    Image tmpImage = Image.createImage(w,h);
		// Drawing the back buffer at -x,-y copies its x,y,w,h region into the new w×h image.
		tmpImage.getGraphics().drawImage(ReaderCanvas.frame,-x,-y, Graphics.TOP | Graphics.LEFT );
		
		return tmpImage;
	}
	
	//
	// Draw list procedure
	//

	public static void paintList()
	{
        int y = 0;       
		int clampedItemHeight = 0;
		int lineX = 0;
		
		savedClipX      = ReaderCanvas.graphics.getClipX();
		savedClipY      = ReaderCanvas.graphics.getClipY();
		savedClipWidth  = ReaderCanvas.graphics.getClipWidth();
		savedClipHeight = ReaderCanvas.graphics.getClipHeight();
		
		ReaderCanvas.graphics.setClip(listLeft,listTop,listWidth,listHeight);
				
		int number =  items.size();
		
		if (number > 0)
		{
			y = listTop;  // line y offset

			int n = 0;		
			ReaderCanvas.graphics.setColor(fillR,fillG,fillB);
			// The highlight is drawn before any text, so the crops below capture the highlighted
			// background without labels.
			ReaderCanvas.graphics.fillRect(listLeft,listTop+(selectedIndex-topIndex)*itemHeight,listWidth,itemHeight);
			ReaderCanvas.graphics.setColor(borderR,borderG,borderB);
			ReaderCanvas.graphics.drawRect(listLeft,listTop+(selectedIndex-topIndex)*itemHeight,listWidth-1,itemHeight-1);
								
			for(n=topIndex;n<number;n++)
			{
			    int lineWidth = ScrollText.measureText(items.elementAt(n).toString());
								
				if(n==ScrollMenu.selectedIndex)
				{
	        		selectedText  	  = (String)items.elementAt(selectedIndex);
					// These crops are taken before this row's text is drawn, so they hold the
					// plain highlight and its 3- and 4-pixel border ends for
					// paintSelectionMarquee.
					leftCap  		  = cropImage(listLeft,listTop+(selectedIndex-topIndex)*itemHeight,3,itemHeight);
					rightCap 		  = cropImage(listLeft+listWidth-4,listTop+(selectedIndex-topIndex)*itemHeight,4,itemHeight);
					selectionImage    = cropImage(listLeft,listTop+(selectedIndex-topIndex)*itemHeight,listWidth,itemHeight);
					marqueeStep   	  = -1;
					marqueeLength 	  = ScrollText.measureText(selectedText)-listWidth+10;
		    	    marqueeStartTime  = (int)System.currentTimeMillis();
					marqueeY	    	  = listTop+(selectedIndex-topIndex)*itemHeight+(itemHeight/2-fontHeight/2);
					marqueeOffset 	  = 0;
					textX             = listLeft+3+2;
					// Starting in the active state gives an 800 ms pause before the marquee begins
					// to move.
					marqueeActive   	  = true;	
				}
				
				// Labels wider than the row are left-aligned and clipped 2 pixels inside each
				// side. Others are centred, so a label of width 40 in a 100-pixel list starts 30
				// pixels from listLeft.
				if(lineWidth>listWidth-4)
				{
				  lineX = listLeft+4;
				  ReaderCanvas.graphics.setClip(listLeft+2,listTop,listWidth-4,listHeight);
				}
				else
				{
				  lineX = listLeft+(listWidth/2-lineWidth/2);
				}
								
				ScrollText.drawText(items.elementAt(n).toString(),lineX,y+(itemHeight/2-fontHeight/2));
				
				if(lineWidth>listWidth-4)
					ReaderCanvas.graphics.setClip(listLeft,listTop,listWidth,listHeight);
				
				y += itemHeight; // line offset 

				// Stops before a row that would not fit completely inside the list.
				if(y+itemHeight>listTop+listHeight)
				{
					break;
				}
			}							 
        }
				
		ReaderCanvas.graphics.setClip(savedClipX,savedClipY,savedClipWidth,savedClipHeight);		
		savedClipX = savedClipY = savedClipWidth = savedClipHeight = 0;	
		System.gc();		
	}
    
	//
	// Click-press handler
	//
	
	public static void handlePress(int pX,int pY)
	{
			boolean inList = false;	
			selectionClicked = 0;
			
			// Check if inside the rows shown, from topIndex down to the last item or the list's last full row
			inList = (pX > listLeft) & (pX < listLeft+listWidth) & (pY > listTop) & (pY < listTop+Math.min(items.size()-topIndex,listHeight/itemHeight)*itemHeight);
			
			if(inList)
			{
		
				// A press inside the selected row marks it as clicked for wasClicked. A press on
				// another visible row moves the selection there; with listTop 40, itemHeight 20,
				// topIndex 2 and pY 85, the new index is 2 + 45/20 = 4.
				int selectedItemY = listTop+(selectedIndex-topIndex)*itemHeight;

				if( (pY > selectedItemY) & (pY < selectedItemY + itemHeight))
				{
					selectionClicked = 1;
				}
				else
				{
					selectedIndex = topIndex + (pY-listTop)/itemHeight;	
				}
		
			}
	}

	// Check if element was clicked; the click is consumed, so a later key does not open the item again
	
	public static int wasClicked()
	{
		int clicked = selectionClicked;
		selectionClicked = 0;
		return clicked;
	}
}
