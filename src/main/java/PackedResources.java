/*
 * Reads entries out of one packed resource file. open loads an index of entry lengths from a
 * header at a given offset, and readString or readImage then reopen the resource, skip to an entry
 * and read its bytes. All state is static, so only one archive is open at a time, and open must
 * come before any read. When setKey has supplied a non-empty key, every byte read is XORed with a
 * cycling key byte. readString can also shift characters above 'z' into a higher Unicode range.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public class PackedResources
{
	private static InputStream resourceStream;
	
	private static int    entryCount;
	private static int    dataOffset;
	private static int    keyShift;
	private static int    entryLength;
	private static int    keyPosition;
	private static int    baseOffset;
		
	private static String resourcePath;
	private static int[]  entryLengths;
	
	private static Player player;
	private static byte[] key;
	
	public PackedResources()
	{
		keyPosition = dataOffset = entryCount = keyShift = 0;
		resourcePath = "";
		player = null;
		key = null;
	}
	
	/**
	 * Adds 1104 to every char above 0x7A, so 0x7B becomes 0x4CB; characters up to 'z' are copied
	 * unchanged.
	 */
	public static String remapCharsWide(String s)
	{
		StringBuffer sbRes	= new StringBuffer();
		char ch;
		int len = s.length();
        int n;
     
		for(n=0;n<len;n++)
		{
			ch = s.charAt(n);
			
			if(ch>0x7A) ch+=1104;			
	        
			sbRes.append(String.valueOf(ch));
		}
		
		return sbRes.toString();		
	}

	/**
	 * Works like remapCharsWide but adds 848, so 0xC0 becomes 0x410.
	 */
	public static String remapChars(String s)
	{
		StringBuffer sbRes	= new StringBuffer();
		char ch;
		int len = s.length();
        int n;
     
		for(n=0;n<len;n++)
		{
			ch = s.charAt(n);
			
			if(ch>0x7A) ch+=848;			
	        
			sbRes.append(String.valueOf(ch));
		}
		
		return sbRes.toString();
	}
	
	
	
	private static byte readKeyedByte()
	{
		byte[] readBuffer  = new byte[1];
		
		if((key!=null) && (key.length!=0))
		{
		   try
		   {
		     resourceStream.read(readBuffer,0,1);
		     
		     // XOR current byte with corresponding key byte 
		     readBuffer[0] = (byte)(readBuffer[0]^(key[keyPosition]<<=keyShift));

		     // The key byte used above is shifted left by keyShift and written back into key.
		     // keyPosition wraps to 0 after the last key byte.
		     keyPosition++;
	         
		     if(keyPosition==key.length)
		     { 
		       keyPosition = 0;
		     }
		   }   
		   catch (Exception je) {}
		}
		else
		{
	      try
	  	  {
	     	resourceStream.read(readBuffer,0,1);
	      }
	      catch (Exception je) {}
		}
		
		// A read that fails or hits the end of the stream leaves the buffer's initial 0 in place.
		return readBuffer[0];
	}
	
	private static int unsignedByte(byte value)
	{
	    if(value>=0)
	    { 
	      return value;
	    }
		else
		{
		  // Maps a signed byte to 0..255, so -1 becomes 255.
		  return value+256;
		}
	}
	
	private static void loadIndex(int offset)
	{
	  byte[] readBuffer  = new byte[4];
	  int n;
		
	  try
	  {
	    // The leading slash is added here, so open expects a path without one. readString and
	    // readImage reuse this prefixed path.
	    resourcePath = "/"+resourcePath;
	    baseOffset   = offset;
		    
	    resourceStream = NDGE.instance.getClass().getResourceAsStream(resourcePath);
	    resourceStream.skip(offset);
		    		    
		resourceStream.read(readBuffer,0,2);
		    
		// The header holds a 2-byte little-endian entry count, then one 4-byte little-endian
		// length per entry, then the entry data. With 3 entries the data starts 3*4+2 = 14 bytes
		// after the offset.
		entryCount = unsignedByte(readBuffer[0])|(unsignedByte(readBuffer[1])<<8);		    

		dataOffset = entryCount*4 + 2;
		    
		entryLengths = new int[entryCount];
		    
		for(n=0;n<entryCount;n++)
		{
		   resourceStream.read(readBuffer,0,4);
		   entryLengths[n] = unsignedByte(readBuffer[0])|(unsignedByte(readBuffer[1])<<8)|(unsignedByte(readBuffer[2])<<16)|(unsignedByte(readBuffer[3])<<24);		       		   
	   	}
		resourceStream.close();
		} catch (Exception je) {}
	}
	
	/**
	 * Gives an entry's position within the data area by adding all earlier lengths; lengths 5, 7,
	 * 3 place entry 2 at 12.
	 */
	private static int sumLengthsBefore(int n)
	{			
		int i,sum;
			
		for(sum=0,i=0;i<n;i++)
		{
		  sum+=entryLengths[i];
		}
			
		return sum;
	}
	
	public static void setKey(String keyCode,int styleIndex)
	{
		key      = keyCode.getBytes();		
		// keyShift is the left shift applied to key bytes in readKeyedByte.
		keyShift = styleIndex;
	}
	
	public static void open(String path,int offset)
	{
	  resourcePath = path;	  
	  loadIndex(offset);
	}
		
	public static String readString(int index,int remapType)
	{
		int n;
		
		resourceStream = NDGE.instance.getClass().getResourceAsStream(resourcePath);
		
		StringBuffer intermediateBuffer = new StringBuffer();
		// Reset so each entry is decoded from the start of the key, whatever was read before.
		keyPosition = 0;
		
		try
		{
			resourceStream.skip(baseOffset+dataOffset+sumLengthsBefore(index));

			entryLength = entryLengths[index];
			    
			for(n=0;n<entryLength;n++)
			{
				intermediateBuffer.append((char)readKeyedByte());
			}
			
			resourceStream.close();
		} catch (Exception je) {}
	
    	String intermediateString = "";
		
    	// remapType 1 uses remapCharsWide and 2 uses remapChars; any other value returns the text
    	// as read.
    	switch(remapType)
    	{
      	 case 1:     	   
      	   intermediateString = remapCharsWide(intermediateBuffer.toString());
      	   break;
      	   	
     	 case 2:    	   
      	   intermediateString = remapChars(intermediateBuffer.toString());
      	   break;
      	
      	 default:
      		intermediateString = intermediateBuffer.toString();      	
    	}
    	return intermediateString;
	}
	
	public static Image readImage(int index)
	{
	try
	{
	    int n;

        keyPosition = 0;

		resourceStream = NDGE.instance.getClass().getResourceAsStream(resourcePath);
			
		resourceStream.skip(baseOffset+dataOffset+sumLengthsBefore(index));
		    
		entryLength = entryLengths[index];
		    
		byte intermediateBuffer[] = new byte[entryLength];
		
		for(n=0;n<entryLength;n++)
		{
		  intermediateBuffer[n] = readKeyedByte();
		}
		    
		resourceStream.close();

	    // Any failure, including an index outside the loaded table, makes this method return null.
	    return Image.createImage(intermediateBuffer,0,entryLength);
		
    } 
    catch (Exception je) {return null;}
	}
	
}
