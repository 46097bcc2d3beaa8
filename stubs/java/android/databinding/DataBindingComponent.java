/*
 * Stand-in for the data binding runtime of the Android build tools (package android.databinding), which no
 * registry serves here. Written from the calls of the first commit's generated binding classes.
 */
package android.databinding;

/**
 * The instances that binding adapters need; this app's adapters are all static, so it asks for none.
 */
public interface DataBindingComponent {
}
