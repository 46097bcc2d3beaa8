/*
 * Stand-in for the data binding runtime of the Android build tools (package android.databinding), which no
 * registry serves here. Written from the calls of the first commit's generated binding classes.
 */
package android.databinding;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Bindable {
}
