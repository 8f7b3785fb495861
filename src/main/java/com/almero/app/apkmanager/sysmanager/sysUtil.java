/*
 * Offers small helpers that build a directory from a file name, copy streams, write a stream to a
 * file, draw a Drawable into a Bitmap of a fixed size, and build a small XML string. They hold no
 * shared state besides a constant XML header. Each method works on its own.
 */
package com.almero.app.apkmanager.sysmanager;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.Xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class sysUtil {
    protected static final String TAG = "sysUtil";
    protected void log(String msg) 
    {
    }
    public sysUtil()
    {
    	log("sysUtil");
    }
    
    /**
     * Cuts the name at its last '.', so "/sdcard/app.apk" gives "/sdcard/app". A name with no '.'
     * makes substring(0, -1) throw. mkdir makes only the last level, and its result is ignored.
     */
    public String make_root_dir(String inName)
    {
    	String strfolder=null;
    	int nlast = 0;
    	nlast = inName.lastIndexOf('.');
    	
    	strfolder = inName.substring(0, nlast);
    	log("strfolder:"+strfolder);
    	File folder = new File(strfolder);
    	folder.mkdir();
    	return strfolder;
    }
    
    private int makeDirIfItHas(String rootDir, String inName)
    {
    	int nRv=0;
    	return nRv;
    }
    /**
     * Copies in 1024-byte chunks until read returns -1. A read or write error stops the copy
     * silently. Both streams are then closed.
     */
    public void copyInputStream(InputStream in, OutputStream out)
    {
		byte[] buffer = new byte[1024];
		int len;
		try
		{
		while((len = in.read(buffer)) >= 0)
		{
		out.write(buffer, 0, len);
		}
		}
		catch(IOException ioex){}
		try{
		in.close();
		out.close();
		}
		catch(IOException ioex)
		{
		}
	   }
    public int unZipFile(String inZipFileName)
    {
    	int nRv=0;
    	return nRv;
    }
    
    /**
     * Returns 0 once the copy succeeds, and -1 for a null stream or any IO error. A null fileName
     * targets the relative path "data/anr/test.apk".
     */
    public int makeFileFromInputStream(InputStream in, String fileName)
    {
    	int nRv = -1;
    	String Folder = "data/anr/";
    	File dFile=null;
    	if(fileName==null)
    	{
    	String filename = Folder+"test.apk";
    	dFile = new File(filename);
    	}else
    	{
    		dFile = new File(fileName);
    		if(dFile.exists())
    		{
    			long length = dFile.length();
    		}
    	}
    	    	
    	OutputStream out = null;
    	if(in!=null)
    	{
	    	try{
				// Opened in append mode, so bytes are added after any content the file already
				// has.
				out = new FileOutputStream(dFile,true);
				byte[] buffer = new byte[8192];
				if(out!=null)
				{	
					int bytes =0;
					while((bytes = in.read(buffer)) > 0)
					{
						out.write(buffer, 0, bytes);
					}
					out.close();
				}
	    	}
	    	catch(FileNotFoundException fex1)
	    	{
	    		return nRv;
	    	}
	    	catch(IOException ioex)
	    	{
	    		return nRv;
	    	}
			finally
			{
				try{
					if(out!=null)
					out.close();
				}
				catch(IOException ioex1)
				{
					
				}
	    	}
	    	nRv=0;
    	}
    	return nRv;
    }
    
    public Bitmap makeThumbImageToBitMap(Drawable inImg,int width, int height)
    {
    	Bitmap bStamp=null;
    	Bitmap.Config inOpacity = null;
    	
    	if(inImg!=null)
    	{
    		// Opaque drawables use RGB_565 at 2 bytes per pixel, and others use ARGB_8888 at 4
    		// bytes to keep alpha. A 48x48 thumbnail takes 4608 or 9216 bytes. Width and height
    		// must be positive for createBitmap.
    		inOpacity = inImg.getOpacity()!= PixelFormat.OPAQUE? Bitmap.Config.ARGB_8888:Bitmap.Config.RGB_565;
    		bStamp = Bitmap.createBitmap(width, height, inOpacity);
    		Canvas canvas = new Canvas(bStamp);
    		// Stretches the drawable to fill the whole bitmap, and changes the bounds of the
    		// Drawable the caller passed in.
    		inImg.setBounds(0, 0, width, height);
    		inImg.draw(canvas);
    	}
    	return bStamp;
    }
    
    private final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
    
    public String GetXmlDocHeader()
    {
    	return XML_HEADER;
    }
    /**
     * Builds a standalone UTF-8 document with TEST_1 inside SKY_REQUEST. Any serializer exception
     * is rethrown as a RuntimeException.
     */
    private String writeXmlExample()
    {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag(null, "SKY_REQUEST");
			serializer.startTag(null, "TEST_1");
			serializer.text("test");
			serializer.endTag(null, "TEST_1");
			serializer.endTag(null, "SKY_REQUEST");
			serializer.endDocument();
		return writer.toString();
	} catch (Exception e) {
	throw new RuntimeException(e);
	}
    }
    
    /**
     * Always returns 0, and the built XML is only passed to log.
     */
    public int makeXmlPermission()
    {
    	String temp=writeXmlExample();
    	
    	log("makeXmlPermission:"+temp);
    	return 0;
    }
    
}
