/*
 * ObjectOutputStream subclass forwarding only its constructor, which writes the stream header to
 * out at once.
 */
package com.meltavel.rao;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class Soos extends ObjectOutputStream{

	public Soos(OutputStream out) throws IOException {
		super(out);
	}

}
