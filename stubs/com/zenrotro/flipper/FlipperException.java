// Stand-in for the maker's flipper storage library: the checked exception its folder and file
// helpers throw when a document cannot be found or created.
package com.zenrotro.flipper;

public class FlipperException extends Exception {

    public FlipperException(String message) {
        super(message);
    }
}
