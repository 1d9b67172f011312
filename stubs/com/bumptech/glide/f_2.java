/*
 * Stand-in for the Glide image library's builder under its shrunk name, as GlideConfiguration
 * uses it: holds the decode format (the real DecodeFormat from the Glide jar).
 */
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class f_2 {
    public DecodeFormat g;
}
