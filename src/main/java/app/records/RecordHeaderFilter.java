/*
 * Accepts an RMS record only when its first three bytes equal the book byte, then the page split
 * as page/256 and page%256.
 */
package app.records;

import javax.microedition.rms.RecordFilter;

public final class RecordHeaderFilter implements RecordFilter{
	private byte book,pageHigh,pageLow;
	
	
	public RecordHeaderFilter(int book, int page) {
		this.book=(byte)book;
		// For example, page 300 gives a high byte of 1 and a low byte of 44.
		pageHigh=(byte)(page/256);
		pageLow=(byte)(page%256);
	}
	
	
	public final boolean matches(byte[] candidate) {
		if(candidate.length<3)	return false;
		if(candidate[0]==book && candidate[1]==pageHigh && candidate[2]==pageLow)	return true;
		return false;
	}
	
	
}
