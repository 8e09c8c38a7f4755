/*
 * Static helpers for sound and images. playSound builds one looping player from a bundled /snd/
 * resource and keeps it in shared static fields, which stop and close then act on. Each image
 * helper reads the full ARGB pixel array of an Image, transforms it, and builds a new alpha-aware
 * image, leaving the input unchanged. loadImage returns a 1×1 placeholder instead of failing.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class MediaUtil
{
   /**
    * Holds only the most recent player; each playSound call replaces it, so stop and close reach
    * only the last sound started.
    */
   private static Player        player;
   private static VolumeControl volumeControl;

 
   public static void playSound(String fileName)
   {
     try
     {
        // The MIME subtype comes from the file extension: .mid gives audio/midi, .wav gives
        // audio/x-wav and .mp3 gives audio/mpeg.
        String type = "";
            
        if (fileName.endsWith(".mid"))
        {
            type = "midi";
        }
        
        if (fileName.endsWith(".wav"))
        {
            type = "x-wav";
        }

        if (fileName.endsWith(".mp3"))
        {
            type = "mpeg";
        }
            
        player = Manager.createPlayer(NDGE.instance.getClass().getResourceAsStream("/snd/" + fileName),"audio/" + type);
            
        // realize comes first because controls such as VolumeControl are only available from a
        // realized player.
        player.realize();

        volumeControl = (VolumeControl) player.getControl("VolumeControl");
        if (volumeControl != null) 
        {
            volumeControl.setLevel(100);
        }
        
        player.prefetch();
        // A loop count of -1 repeats the sound until stop or close is called.
        player.setLoopCount(-1);
        player.start();
        } 
        catch (IOException ioe) {} catch (MediaException me) {}
    }

    public static void stop()
    {
        try
        {
        	// Requires that playSound has already run, since player is otherwise null and only
        	// MediaException is caught here.
        	player.stop();
        } 
        catch (MediaException e) {}
    }

    public static void close()
    {
        try
        {
        	// Catching Exception here also absorbs a null player when no sound was ever played.
        	player.close();
        } 
        catch (Exception e) {}        
    }
    
    //*********************************************************************
    // Nearest-neighbour resize algorithm
    //*********************************************************************
    
    private static int[] resampleRgb(int[] input, int inputWidth, int inputHeight, int width, int height)
    {
        int[] output = new int[width * height];
        
        int j = 0;
        
        while (j < height) 
        {
            // Each output row takes source row j*inputHeight/height by integer division, and
            // columns are picked the same way; shrinking 4 rows to 2 picks rows 0 and 2, and
            // stretching 2 rows to 4 picks 0,0,1,1.
            int sourceY   = j * inputHeight / height;
            int sourceRow = sourceY * inputWidth;
            int sourceX   = 0;
            int outputRow = j * width;
            int l   = 0;
            
            while (l < width) 
            {
                sourceX = l * inputWidth / width;
                output[outputRow + l] = input[sourceRow + sourceX];
                l++;
            }
            
            j++;
        }
        return output;
    }

    public static Image scaleImage(Image inputImage, int width, int height)
    {
        int[] tmpRgb = new int[inputImage.getWidth() * inputImage.getHeight()];
        
        inputImage.getRGB(tmpRgb, 0, inputImage.getWidth(), 0, 0, inputImage.getWidth(), inputImage.getHeight());
       
        // The final true keeps the alpha channel of the sampled pixels.
        Image outputImage = Image.createRGBImage(resampleRgb(tmpRgb, inputImage.getWidth(), inputImage.getHeight(), width, height), width, height, true);
        
        System.gc();
        
        return outputImage;
    }
    
    public static Image adjustBrightness(Image inputImage,int brightness)
    {
        int length = inputImage.getWidth() * inputImage.getHeight();
        
        int[] inputArray = new int[length];
          
        inputImage.getRGB(inputArray, 0, inputImage.getWidth(), 0, 0, inputImage.getWidth(), inputImage.getHeight());

        for (int n=0;n<inputArray.length;n++)
        {
            int alpha = (inputArray[n] >> 24) & 0xff;
            int red   = (inputArray[n] >> 16) & 0xff;
            int green = (inputArray[n] >> 8)  & 0xff;
            int blue  =  inputArray[n]        & 0xff;

            // Brightness is subtracted, so positive values darken and negative ones lighten. Each
            // channel is clamped to 0..255; for example, red 10 with brightness 20 gives -10,
            // which is clamped to 0. Alpha is kept as read.
            red -= brightness;
            if (red>255) red = 255;
            if (red<0)   red = 0;
            
            green -= brightness;
            if (green>255) green = 255;
            if (green<0)   green = 0;

            blue -= brightness;
            if  (blue>255) blue = 255;
            if  (blue<0)   blue = 0;
            
            inputArray[n] = (alpha << 24) | (red << 16) | (green << 8) | blue;
        }
        
        return Image.createRGBImage(inputArray,inputImage.getWidth(), inputImage.getHeight(), true);
    }
    
    public static Image setAlpha(Image input,int alpha)
    {
        // Moves the 0..255 alpha into the top byte, so 128 becomes 0x80000000. That value then
        // replaces every pixel's own alpha while its RGB is kept.
        alpha <<= 24;
        int length = input.getWidth() * input.getHeight();
        
        int[] inputArray = new int[length];
          
        input.getRGB(inputArray, 0, input.getWidth(), 0, 0, input.getWidth(), input.getHeight());

        for (int n=0;n<inputArray.length;n++)
        {
            inputArray[n] = (inputArray[n]&0x00FFFFFF) | alpha;
        }
        
        return Image.createRGBImage(inputArray,input.getWidth(), input.getHeight(), true);
    }
    
    public static Image loadImage(String name)
    {
        Image img; 
           
        try
        {
          img = Image.createImage(name);
    	} 
    	catch (java.io.IOException ioe) 
    	{
          // A blank 1×1 image is returned on a load error, so callers always get a drawable image.
          img = Image.createImage(1, 1);
          System.out.println("error while loading image "+name);
        }
        
        return img;
    }
}
