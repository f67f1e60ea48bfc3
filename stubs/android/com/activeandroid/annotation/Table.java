// Stand-in for ActiveAndroid's com.activeandroid.annotation.Table (see stubs/android/com/activeandroid).
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The SQLite table of a {@link com.activeandroid.Model} subclass.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Table {
    String name();
}
