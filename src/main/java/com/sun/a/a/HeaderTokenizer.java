/*
 * Splits header values, such as content types, into tokens. Each next() skips whitespace and
 * returns one token: a run of token characters, one special or other character, or end of input.
 * The type and value of the last token are kept in fields, so getTokenValue must be read after
 * each next. setRawMode changes how the following tokens are read and can be switched between
 * calls; for example, turning it on after '=' returns the rest up to ';' as one string.
 */
package com.sun.a.a;

/**
 * Splits a header value into string tokens and the special
 * characters '/', ';' and '='.
 *
 * Token types: 0 unknown, 1 start, 2 string, 5 end of input;
 * special characters are returned as their own character code.
 */

public final class HeaderTokenizer {
    private String input;		// Input string 
    private int    pos;		// current read position
    private int    length;		// length of input
    private int    tokenType;		// type of token
    private String tokenValue;		// value of token
    private boolean rawMode;		// raw mode
    
    private char	delimiter;		// delimiter that ends a raw token

    public HeaderTokenizer(String header) {
	this.input = header;
	pos = 0;
	// A null header throws NullPointerException here.
	length = input.length();
	// Type 1 means no token has been read yet.
	tokenType = 1;
	tokenValue = "";
	rawMode = false;
	// Raw tokens end only at ';'. An '=' inside a raw token is kept, and is special only where a
	// token starts.
	delimiter = ';';
    }
    
    /**
     * Sets the raw mode. In raw mode a token runs up to the delimiter
     * and backslash escapes are removed from it; only ';' and '='
     * are returned as special characters.
     *
     * @param rawMode the raw mode
     */
    public final void setRawMode(boolean rawMode) {
	// Takes effect on the next call to next; the token already read is not scanned again.
	this.rawMode = rawMode;
    }


    /**
     * Returns a readable name for a token type.
     *
     * @param type the token type
     * @return the name of the token type
     */
    public static String getTokenTypeName(int type) {
    	// Codes not matched below keep this value. For example, 40 for '(' does, but next never
    	// returns 40, because '(' comes back as type 0.
    	String result = "really unknown";
    	
    	switch (type) {
	    	case '/' :
	    	result = "'/'";
	    	break;
	    	case '=' :
	    	result = "'='";
	    	break;
	    	case ';' :
	    	result = "';'";
	    	break;
	    	case 5 : // end of input
	    	result = "EOI";
	    	break;
	    	case 1 : // start
	    	result = "start";
	    	break;
	    	case 0 : // unknown
	    	result = "unknown";
	    	break;
	    	case 2 : // string
	    	result = "string";
	    	break;
	    default:
	        break;
    	}
    	return result;
    }

    /**
     * Returns the value of the last token. Returns null if the token
     * type is end of input.
     *
     * @return	the token value
     */
    public final String getTokenValue() {
    	// Holds "" before the first next, null after end of input, and otherwise the last token's
    	// text; a special gives its single character.
    	return tokenValue;
    }
    
    /**
     * Scans the next token. Set the raw mode before calling this
     * method, if appropriate. The token is available via the
     * value accessor afterwards.
     *
     * @return	the token type
     */
    public final int next() {
    	char ch;

		// Exhausted input and trailing whitespace both give end of input with a null value, so
		// check for type 5 before using the value.
		if (pos < length) {
		    // skip white space
		    while (pos < length && Character.isWhitespace(input.charAt(pos))) {
		    	// Character.isWhitespace also skips tabs and line breaks.
		    	++pos;
		    }
		    
		    if(pos < length) {
		    	ch = input.charAt(pos);
		    } else {
		    	tokenType = 5;
		    	tokenValue = null;
		    	return tokenType;
		    }
		} else {
		    tokenType = 5;
		    tokenValue = null;
		    return tokenType;
		}
		
		// In raw mode '/' is not special and becomes part of the raw token.
		if (rawMode) {
		    // The do-while(false) runs exactly once; a break inside the switch leaves only the
		    // switch.
		    do {
				switch (ch) {
		 		   case ';':
				   case '=':
					// The type is the character's code, for example 59 for ';', which is what
					// getTokenTypeName matches.
					tokenType = ch;
					tokenValue = new Character(ch).toString();
					pos++;
					break;
				    default:
					// Whitespace was skipped above, so a raw token begins at its first non-space
					// character.
					readRawToken();
					break;
				}
		    } while (false);
		} else {
		    do {
				// A token character starts a string token; otherwise one character is consumed and
				// returned as a special or as type 0.
				if (isTokenChar(ch)) {
				    readToken();
				    break;
				}
				
				switch (ch) {
					 case '/':
					 case ';':
					 case '=':
				        tokenType = ch;
				        tokenValue = new Character(ch).toString();
				        pos++;
				        break;
					default:
					    // Any other character, for example '(' or '"', becomes a one-character
					    // token of type 0.
					    tokenType = 0;
					    tokenValue = new Character(ch).toString();
					    pos++;
					    break;
				}
		    } while (false);
		}

    // Every path above sets both tokenType and tokenValue, so this returns the type that was just
    // read.
    return tokenType;
    }


    /**
     * Read in a string of token characters.
     */
    private void readToken() {
	// Called only after isTokenChar accepted the character at pos, so at least one character is
	// taken and the value is never empty.
	int start = pos;

	// Stops at the first special, control or whitespace character, so "text/html" gives "text",
	// then '/', then "html".
	while (pos < length && isTokenChar(input.charAt(pos))) {
	    ++pos;
	}
	tokenType = 2;
	tokenValue = input.substring(start, pos);
    }


    /*
     * Read in a string until the delimiter, removing backslash escapes.
     */
    private void readRawToken() {
	int start = pos;
	boolean delimeterFound = false;

	// Stops before the delimiter, leaving it to be returned as the next token; without a delimiter
	// the scan runs to the end. Trailing whitespace before the delimiter stays in the value.
	while(pos < length && !delimeterFound) {
	    if(input.charAt(pos) == delimiter) {
			delimeterFound = true;
	    } else {
		    ++pos;
	    }
	}
	// Entered only on a character other than ';' and '=', so at least one character is consumed.
	tokenType = 2;
	
	String tmpString = input.substring(start, pos);
	int tmpLength = tmpString.length();
	char ch;
	StringBuffer stringBuff = new StringBuffer();
	
	// Removing escapes only shortens the text, so tmpLength is always enough capacity.
	stringBuff.ensureCapacity(tmpLength);
	for(int i = 0; i<tmpLength; i++) {
	    ch = tmpString.charAt(i);
	    // Each backslash is dropped and the following character is kept, so a\"b becomes a"b; a
	    // lone trailing backslash is kept.
	    if(ch == '\\') {
			if((i < (tmpLength - 1))) {
		    	stringBuff.append(tmpString.charAt(i + 1));
			    // Skipping the escaped character means two backslashes in a row yield one
			    // backslash, which is not read as an escape again.
			    i++;
			} else {
		    	stringBuff.append(ch);
		    }
	    } else {
	    	stringBuff.append(ch);
	    }
	}
	tokenValue = stringBuff.toString();
    } 

    /*
     * Determine whether the character "ch" may be part of a string token:
     * no special character, control character or whitespace.
     */
    private static boolean isTokenChar(char ch) {
	boolean foundChar = false;
	
	// For example, 'a', '-', '.' and '+' are token characters, so "application/vnd.x+json" splits
	// into "application", '/' and "vnd.x+json".
	switch(ch) {
	case '(':
	case ')':
	case '<':
	case '>':
	case '@':
	case ',':
	case '[':
	case ']':
	case '"':
	case '\\':
	    foundChar = true;
	    break;
	case ';':
	case ':':
	case '=':
	case '/':
	case '?':
		foundChar = true;
	default:
	    break;
	}
	// Both case groups mark special characters; the second falls into default, which only breaks.
	// Any other non-control, non-whitespace character, including non-ASCII, counts as a token
	// character.
	return !foundChar && (!Character.isISOControl(ch) && !Character.isWhitespace(ch));
    }
}
