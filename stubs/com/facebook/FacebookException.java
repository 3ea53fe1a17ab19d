// Stand-in for the Facebook SDK: its sign-in, analytics and share services cannot be reached here.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
