/**
 * Stand-in for the page of the cross-promotion portal (screen 29). There is
 * no portal here, so there is nothing to prepare.
 */
public class GameController {
    public GameController(Townsmen4 game) {
    }

    public void prepare() {
    }
}
