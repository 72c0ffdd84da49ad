/*
 * Holds signature data and optional source bytes that play different roles: write emits only the
 * source, while getContent returns the signature data. Both fields can be replaced later through
 * the setters.
 */
package com.pelteria.cms;

import org.bouncycastle.cms.CMSException;

import java.io.IOException;
import java.io.OutputStream;

public class CMSProcessableExSign implements CMSProcessable{
	
	private byte[] signData;
	private byte[] source;
	
	public CMSProcessableExSign(byte[] signData){
		this.signData = signData;
	}
	
	public CMSProcessableExSign(byte[] signData,byte[] source){
		this.signData = signData;
		this.source = source;
	}
    public void write(
            OutputStream    out)
            throws IOException, CMSException
        {
			// With the one-argument constructor source stays null, so nothing is written and the
			// stream is left untouched.
			if(source!=null){
				out.write(source);
			}
        }

        /**
         * Returns the signData reference itself, so it reflects any later setSignData call.
         */
        public Object getContent()
        {
            return signData;
        }
		
		public byte[] getSignData(){
			return this.signData;
		}
		
		public byte[] getSource(){
			return this.source;
		}
		
		public void setSignData(byte[] signData){
			this.signData = signData;
		}
		
		public void setSource(byte[] source){
			this.source = source;
		}
}
