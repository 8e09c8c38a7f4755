/*
 * Reads lines from one text resource opened by open, converting single-byte Cyrillic codes to
 * Unicode characters. endOfStream reports when the end was reached.
 */
import java.io.InputStream;

public class TextLineReader
{

  private static InputStream  stream;
  public  static int          endOfStream;
  
  public static String readLine()
  {
    StringBuffer sbLine          = new StringBuffer();
    boolean      skipCurrentChar = false;
    int          currentChar     = 0;
    
    endOfStream = 0;
	
	try
	{
	   while(true) // left only through break
       {
		  currentChar     = stream.read();		  		  
		  skipCurrentChar = false;
		  
          // At the end of input, an empty line comes back as the marker "[*end*]" and endOfStream
          // becomes 1.
          if(currentChar == -1) 
          {
			if(sbLine.length()<=0)
            {
		      sbLine.append("[*end*]");
			}
            endOfStream = 1;		    
			break;
		  }  	

	      if(currentChar == '\r') 
	      {
	  	    break;
	  	  }
  
	      // A newline ends a non-empty line but is skipped at the start of one. So after "\r" the
	      // following "\n" is dropped, and with "\n"-only endings blank lines are skipped.
	      if(currentChar == '\n')
	      {       
		     if(sbLine.length() != 0) 
			 {
			   break;
		     }
		   
		     skipCurrentChar = true;
          }
		  
		  if(!skipCurrentChar)
		  {  
		    // For example, 0xC0 becomes 0x410, while 0xA8 and 0xB8 map to 0x401 and 0x451.
		    if ((currentChar>=0xC0) && (currentChar<=0xFF)) // convert Windows-1251 Cyrillic to Unicode
		    {
		      currentChar+=0x350;
			}

		    if(currentChar == 0xA8)
		    {
		      currentChar+=0x359;			
		    }
		    else
		    {
			  if(currentChar == 0xB8)
			  {
		       currentChar+=0x399;
    	      }
		    }
		    
			sbLine.append((char)currentChar);
          }
	   }
	}
	catch (Exception e) {}
		
	return sbLine.toString();
  }
 
  /* Load text file from archive */
  
  public static void open(String fileName)
  {
      endOfStream = 0;
	  
	  try
      {
	    stream = NDGE.instance.getClass().getResourceAsStream(fileName);
	  } 
	  catch (Exception e) {}
  }
  
  /* Close text stream */

  public static void close()
  {
     try
     {
       stream.close();
     } 
	 catch (Exception e) {}
  }
}
