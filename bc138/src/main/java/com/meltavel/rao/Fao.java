/*
 * Subclass of File whose constructors pass through unchanged; create() delegates to createNewFile,
 * returning false when the file already exists.
 */
package com.meltavel.rao;

import java.io.File;
import java.io.IOException;
import java.net.URI;

public class Fao extends File{

	public Fao(URI uri) {
		super(uri);
	}

	public Fao(String parent, String child) {
		super(parent, child);
	}
	public Fao(String fullFileName){
		super(fullFileName);
	}
		
	public boolean create() throws IOException{
		return this.createNewFile();
	}
}
