package com.meltavel.rao;

import com.welnotix.service.FixUtil;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.util.Properties;

public class PropUtil{
	public static File getExecDir(){
		// This is the folder holding the jar or class directory this class was loaded from, not
		// the working directory. The location is a URL, so spaces and other characters in it are
		// percent-encoded; the URI form gives the file path back decoded.
		Fao exeFile = new Fao(URI.create(PropUtil.class.getProtectionDomain().getCodeSource().getLocation().toString()));
		return exeFile.getParentFile();
	}
	
	public static File getResourceFile(String propName){
		Fao resourceFile = new Fao(getExecDir().getAbsolutePath(),propName);
		return resourceFile;
	}
	
	public static Properties readProperty(File propFile,String charsetName)
	throws IOException {
		FileInputStream fis = null;
		InputStreamReader isr = null;
		try{
			fis = new FileInputStream(propFile);
			isr = new InputStreamReader(fis,charsetName);
			Properties prop = new Properties();
			// Unless FixUtil.authoriz is set, the file is opened but not read, and an empty
			// Properties is returned.
			if(FixUtil.authoriz){
				prop.load(isr);
			}
			return prop;
		}
		finally{
			closeStream(isr,fis);
		}
	}
	
	public static Properties readProperty(File propFile) throws IOException{
		return readProperty(propFile,"UTF-8");
	}
	
	public static URL getResourceUrl(String resourcePath){
		return PropUtil.class.getResource(resourcePath);
	}

	public static Properties getResourceProp(String resourcePath,String charsetName)
	throws IOException{
		InputStream is = null;
		InputStreamReader isr = null;
		try{
			is = PropUtil.class.getResourceAsStream(resourcePath);
			// The path is relative to this package unless it starts with '/'. A missing resource
			// gives a null stream, so this constructor then throws.
			isr = new InputStreamReader(is,charsetName);
			Properties prop = new Properties();
			if(FixUtil.authoriz){
				prop.load(isr);
			}
			return prop;
		}
		finally{
			closeStream(isr,is);
		}
	}
	

	public static Properties getResourceProp(String resourcePath)
	throws IOException{
		return getResourceProp(resourcePath,"UTF-8");
	}
	
	
	/**
	 * Closes items in argument order and skips nulls, so pass a wrapper before the stream it
	 * wraps.
	 */
	public static void closeStream(Closeable ...items) throws IOException{
		if(items == null){
			return;
		}
		for(Closeable item : items){
			if(item != null){
				item.close();
			}
		}
	}
}
