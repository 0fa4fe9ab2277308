/*
 * Tokens are read on demand from a cursor that only moves forward, and tokens waiting in
 * pushedTokens are served before any more input is read. hasMoreTokens and nextToken share that
 * cursor and both skip whitespace, so calling hasMoreTokens first is how callers avoid
 * NoSuchElementException at the end of input. For example, a="b c" d yields a, =, b c and d.
 */
package com.sun.a.a;

import java.util.NoSuchElementException;
import java.util.Vector;

/**
  * Splits a string into whitespace-separated words, '=' signs and
  * quoted strings. Tokens held in the stack are returned first.
  */
final class WordTokenizer {

	/**
	 * Cached length of input; the cursor is always compared against this value.
	 */
	private int length;
	private String input;
	/**
	 * Index of the next unread character; it only grows, so input cannot be reread except through
	 * pushedTokens.
	 */
	private int pos = 0;
	
	/**
	 * Tokens held here are returned last in, first out, before any more input is read.
	 */
	private Vector pushedTokens = new Vector();
	 /**
	  * Creates a tokenizer for the given string.
	  * @param input input of parsing
	  */
	public WordTokenizer(String input) {
		this.input = input;
		// A null input fails here with NullPointerException.
		length = input.length();
	}

	private void skipWhitespace() {
		// skip whitespace
        while (pos < length && Character.isWhitespace(input.charAt(pos))) {
		    ++pos;
		}
	}
	
	/**
	 * Tests if this tokenizer has more values available.
	 * @return  <code>true</code> if and only if there is at least one value 
	 * 			available; <code>false</code> otherwise.
	 */
	public final boolean hasMoreTokens() {
		boolean result = true;
		if (pushedTokens.size() > 0) {
			return true;
		}
		// Skips whitespace as a side effect, so trailing blanks report that no tokens are left.
		skipWhitespace();
		if(pos >= length) {
			result = false;
		}
		return result;
	}
	
	
	
	/**
	 * Returns next token value.
	 * @return next token in tokenized string
	 * @throws NoSuchElementException if there are no more values
	 */
	public final String nextToken() {
		String value = null;
		
		if (pushedTokens.size() > 0) {
			int topIndex = pushedTokens.size() - 1;
			// The top of the stack is the last element.
			value = (String) pushedTokens.elementAt( topIndex );
			pushedTokens.removeElementAt( topIndex );
		} else {
		
			char ch;
	
	        skipWhitespace();
	
	        if (pos >= length) {
	            // Call hasMoreTokens() first to avoid this exception.
	            throw new NoSuchElementException();
	        }
	
	        ch = input.charAt(pos);
	    	// start marks the token's first character, which is the opening quote for quoted
	    	// strings, so the fallback substring below can cut from it.
	    	int start = pos;
	        // handle quoted strings
	        if (ch == '"') {
	            pos++;
	            boolean escapeCharsFound = false;
		
		        while(pos < length) {
		            ch = input.charAt(pos++);
		            if(ch == '\\') {
		            	// Stepping over the character after a backslash keeps an escaped quote
		            	// from closing the string: in "x\"y" the inner quote is skipped, so only
		            	// the final quote ends it.
		            	++pos; // skip the escaped char
		            	escapeCharsFound = true;
		            } else if(ch == '"') {
		            	if(escapeCharsFound) {
		            		// there's at least one escape character in the string.					
				            StringBuffer stringBuff = new StringBuffer();
				            char tmpChar;
				            // Copies the text between the quotes, leaving out every backslash, so
				            // "x\"y" becomes x"y; without escapes the plain substring below is
				            // taken instead.
				            for(int i = start + 1; i<(pos - 1); i++) {
				                tmpChar = input.charAt(i);
				                if(tmpChar != '\\') {
				            	    stringBuff.append(tmpChar);
				                }
				            }
				            value = stringBuff.toString();
		            	} else {
		            		value = input.substring(start + 1, pos - 1);
		            	}
			            break;
		            }
		        }
	        } else if("=".indexOf(ch) >= 0) {
	        	++pos;
	        } else {
	            // A word ends only at whitespace or '=', so a quote inside a word, as in ab"c,
	            // stays part of it.
	            while((pos < length) &&
		    	    	  ("=".indexOf(input.charAt(pos)) < 0) &&
		    	    	  !Character.isWhitespace(input.charAt(pos))) {
		    ++pos;
		    }
	        }
			// value is still null for words, for '=' and for a quoted string with no closing
			// quote, which then comes back raw from the opening quote to the end of input.
			if(value == null) {
			value = input.substring(start, pos);
			}
		}
		return value;
	}
}
