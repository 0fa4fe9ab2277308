package com.sun.a.a;

/**
 * Splits a header value into string tokens and the special
 * characters '/', ';' and '='.
 *
 * Token types: 0 unknown, 1 start, 2 string, 5 end of input;
 * special characters are returned as their own character code.
 */

public final class a_2 {
    private String a;		// Input string 
    private int    b;		// current read position
    private int    c;		// length of input
    private int    d;		// type of token
    private String e;		// value of token
    private boolean f;		// raw mode
    
    private char	g;		// delimiter that ends a raw token

    public a_2(String header) {
	this.a = header;
	b = 0;
	c = a.length();
	// Type 1 means no token has been read yet.
	d = 1;
	e = "";
	f = false;
	// Raw tokens end only at ';'. An '=' inside a raw token is kept, and is special only where a
	// token starts.
	g = ';';
    }
    
    /**
     * Sets the raw mode. In raw mode a token runs up to the delimiter
     * and backslash escapes are removed from it; only ';' and '='
     * are returned as special characters.
     *
     * @param f the raw mode
     */
    public final void a(boolean f) {
	this.f = f;
    }


    /**
     * Returns a readable name for a token type.
     *
     * @param type the token type
     * @return the name of the token type
     */
    public static String a(int type) {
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
    public final String a() {
    	return e;
    }
    
    /**
     * Scans the next token. Set the raw mode before calling this
     * method, if appropriate. The token is available via the
     * value accessor afterwards.
     *
     * @return	the token type
     */
    public final int b() {
    	char ch;

		// Exhausted input and trailing whitespace both give end of input with a null value, so
		// check for type 5 before using the value.
		if (b < c) {
		    // skip white space
		    while (b < c && Character.isWhitespace(a.charAt(b))) {
		    	++b;
		    }
		    
		    if(b < c) {
		    	ch = a.charAt(b);
		    } else {
		    	d = 5;
		    	e = null;
		    	return d;
		    }
		} else {
		    d = 5;
		    e = null;
		    return d;
		}
		
		// In raw mode '/' is not special and becomes part of the raw token.
		if (f) {
		    do {
				switch (ch) {
		 		   case ';':
				   case '=':
					d = ch;
					e = new Character(ch).toString();
					b++;
					break;
				    default:
					d();
					break;
				}
		    } while (false);
		} else {
		    do {
				// A token character starts a string token; otherwise one character is consumed and
				// returned as a special or as type 0.
				if (a(ch)) {
				    c();
				    break;
				}
				
				switch (ch) {
					 case '/':
					 case ';':
					 case '=':
				        d = ch;
				        e = new Character(ch).toString();
				        b++;
				        break;
					default:
					    // Any other character, for example '(' or '"', becomes a one-character
					    // token of type 0.
					    d = 0;
					    e = new Character(ch).toString();
					    b++;
					    break;
				}
		    } while (false);
		}

    return d;
    }


    /**
     * Read in a string of token characters.
     */
    private void c() {
	int start = b;

	// Stops at the first special, control or whitespace character, so "text/html" gives "text",
	// then '/', then "html".
	while (b < c && a(a.charAt(b))) {
	    ++b;
	}
	d = 2;
	e = a.substring(start, b);
    }


    /*
     * Read in a string until the delimiter, removing backslash escapes.
     */
    private void d() {
	int start = b;
	boolean delimeterFound = false;

	// Stops before the delimiter, leaving it to be returned as the next token; without a delimiter
	// the scan runs to the end. Trailing whitespace before the delimiter stays in the value.
	while(b < c && !delimeterFound) {
	    if(a.charAt(b) == g) {
			delimeterFound = true;
	    } else {
		    ++b;
	    }
	}
	d = 2;
	
	String tmpString = a.substring(start, b);
	int tmpLength = tmpString.length();
	char ch;
	StringBuffer stringBuff = new StringBuffer();
	
	stringBuff.ensureCapacity(tmpLength);
	for(int i = 0; i<tmpLength; i++) {
	    ch = tmpString.charAt(i);
	    // Each backslash is dropped and the following character is kept, so a\"b becomes a"b; a
	    // lone trailing backslash is kept.
	    if(ch == '\\') {
			if((i < (tmpLength - 1))) {
		    	stringBuff.append(tmpString.charAt(i + 1));
			    i++;
			} else {
		    	stringBuff.append(ch);
		    }
	    } else {
	    	stringBuff.append(ch);
	    }
	}
	e = stringBuff.toString();
    } 

    /*
     * Determine whether the character "ch" may be part of a string token:
     * no special character, control character or whitespace.
     */
    private static boolean a(char ch) {
	boolean foundChar = false;
	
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
