package app.records;

import javax.microedition.rms.RecordFilter;

public final class RecordHeaderFilter implements RecordFilter{
	private byte h0,h1,h2;
	
	
	public RecordHeaderFilter(int h0, int page) {
		this.h0=(byte)h0;
		// Page splits into high and low bytes, for example 300 gives 1 and 44.
		h1=(byte)(page/256);
		h2=(byte)(page%256);
	}
	
	
	public final boolean matches(byte[] candidate) {
		if(candidate.length<3)	return false;
		if(candidate[0]==h0 && candidate[1]==h1 && candidate[2]==h2)	return true;
		return false;
	}
	
	
}
