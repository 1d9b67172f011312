/*
 * Stand-in for the Glide image library's module interface under its shrunk name, as
 * GlideConfiguration implements it: a hook that sets options on the builder.
 */
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a {
    void a(f_2 builder);
}
