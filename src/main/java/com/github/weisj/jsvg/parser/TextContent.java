/*
 * Experimental view of text that follows a given child index, split into segments that give their
 * string and whether it is constant.
 */
package com.github.weisj.jsvg.parser;

import java.util.List;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;

@ApiStatus.Experimental
public interface TextContent {

    @ApiStatus.Experimental
    @NotNull
    List<Segment> contentAfterChildIndex(int childIndex);

    interface Segment {

        @NotNull
        String text();

        boolean isConstant();
    }
}
