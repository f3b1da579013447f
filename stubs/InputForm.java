/**
 * Stand-in for the input form of the cross-promotion portal (screen 29).
 * There is no portal here, so no form is ever active.
 */
public class InputForm {
    public static InputForm active = null;

    public void keyPressed() {
    }
}
