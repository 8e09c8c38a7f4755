import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class NDGE extends MIDlet
{	
  public static NDGE instance; 
  public ReaderCanvas reader;
  public Display display;
	
  public NDGE()
  {
    // Set here so other classes can load resources through NDGE.instance even before startApp
    // runs.
    instance = this;
  }
  
  public void startApp()
  {
    display = Display.getDisplay(this);
    // startApp runs again on resume after pauseApp; the reader then goes on where it was.
    if (reader == null)
    {
      reader = new ReaderCanvas();
      ReaderCanvas.instance = reader;
    }
    display.setCurrent(reader); 	
  }
	
  public void pauseApp()
  {
  }
	
  public void destroyApp(boolean unconditional)
  {
    notifyDestroyed();
  } 
}
