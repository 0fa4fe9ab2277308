package com.sun.a.a;

import java.util.NoSuchElementException;
import java.util.Vector;

/**
  * Splits a string into whitespace-separated words, '=' signs and
  * quoted strings. Tokens held in the stack are returned first.
  */
final class d {

	private int b;
	private String c;
	private int a = 0;
	
	/**
	 * Tokens held here are returned last in, first out, before any more input is read.
	 */
	private Vector d = new Vector();
	 /**
	  * Creates a tokenizer for the given string.
	  * @param input input of parsing
	  */
	public d(String input) {
		this.c = input;
		b = input.length();
	}

	private void c() {
		// skip whitespace
        while (a < b && Character.isWhitespace(c.charAt(a))) {
		    ++a;
		}
	}
	
	/**
	 * Tests if this tokenizer has more values available.
	 * @return  <code>true</code> if and only if there is at least one value 
	 * 			available; <code>false</code> otherwise.
	 */
	public final boolean a() {
		boolean result = true;
		if (d.size() > 0) {
			return true;
		}
		// Skips whitespace as a side effect, so trailing blanks report that no tokens are left.
		c();
		if(a >= b) {
			result = false;
		}
		return result;
	}
	
	
	
	/**
	 * Returns next token value.
	 * @return next token in tokenized string
	 * @throws NoSuchElementException if there are no more values
	 */
	public final String b() {
		String value = null;
		
		if (d.size() > 0) {
			int topIndex = d.size() - 1;
			// The top of the stack is the last element.
			value = (String) d.elementAt( topIndex );
			d.removeElementAt( topIndex );
		} else {
		
			char ch;
	
	        c();
	
	        if (a >= b) {
	            // Call a() first to avoid this exception.
	            throw new NoSuchElementException();
	        }
	
	        ch = c.charAt(a);
	    	int start = a;
	        // handle quoted strings
	        if (ch == '"') {
	            a++;
	            boolean escapeCharsFound = false;
		
		        while(a < b) {
		            ch = c.charAt(a++);
		            if(ch == '\\') {
		            	++a; // skip the escaped char
		            	escapeCharsFound = true;
		            } else if(ch == '"') {
		            	if(escapeCharsFound) {
		            		// there's at least one escape character in the string.					
				            StringBuffer stringBuff = new StringBuffer();
				            char tmpChar;
				            for(int i = start + 1; i<(a - 1); i++) {
				                tmpChar = c.charAt(i);
				                if(tmpChar != '\\') {
				            	    stringBuff.append(tmpChar);
				                }
				            }
				            value = stringBuff.toString();
		            	} else {
		            		value = c.substring(start + 1, a - 1);
		            	}
			            break;
		            }
		        }
	        } else if("=".indexOf(ch) >= 0) {
	        	++a;
	        } else {
	            // A word ends only at whitespace or '=', so a quote inside a word, as in ab"c,
	            // stays part of it.
	            while((a < b) &&
		    	    	  ("=".indexOf(c.charAt(a)) < 0) &&
		    	    	  !Character.isWhitespace(c.charAt(a))) {
		    ++a;
		    }
	        }
			if(value == null) {
			value = c.substring(start, a);
			}
		}
		return value;
	}
}
