/*
 * Adapts SimpleSwingBrowser.toText to a raw Function, with a shared INSTANCE.
 */
package view;

import java.util.function.Function;

class StringFunction implements Function {
    public static final StringFunction INSTANCE = new StringFunction();

    public StringFunction() {}

    @Override
    public Object apply(Object obj) {
        // Non-String arguments fail the cast with ClassCastException.
        return SimpleSwingBrowser.toText((String) obj);
    }
}
