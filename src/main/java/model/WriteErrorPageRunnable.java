package model;

/**
 * run calls writeErrorPage on whichever thread runs it, with no synchronisation added.
 */
class WriteErrorPageRunnable implements Runnable {

    private final Model model;

    public WriteErrorPageRunnable(final Model model) {
        this.model = model;
    }

    @Override
    public void run() {
        // Lets writeErrorPage be handed to code that takes a Runnable.
        this.model.writeErrorPage();
    }
}
