package com.renrino.jukebox.widgets;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collection;

public class ViewHelper {

    /**
     * Find all component with class type V which is a descendant of View.
     *
     * @param parent
     * @param aClass
     * @param <V>
     * @return A collection of specified view type
     */
    public static <V extends View> Collection<V> findChildrenByClass(final ViewGroup parent, final Class<V> aClass){
        // Walks depth first. A matching ViewGroup is added before its descendants, and subclasses
        // of aClass match too. The parent itself is never tested.
        final Collection<V> views = new ArrayList<V>();
        return gatherChildrenByClass(parent, aClass, views);
    }

    private static <V extends View> Collection<V> gatherChildrenByClass(final ViewGroup parent, final Class<V> aClass, final Collection<V> views){
        for(int i=0;i<parent.getChildCount();i++){
            final View child = parent.getChildAt(i);
            if(aClass.isAssignableFrom(child.getClass())) {
                // This cast holds because isAssignableFrom was checked against the child's runtime
                // class.
                views.add((V)child);
            }
            if (child instanceof ViewGroup) {
                gatherChildrenByClass((ViewGroup) child, aClass, views);
            }
        }

        return views;
    }

}
