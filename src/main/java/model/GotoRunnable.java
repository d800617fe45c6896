package model;

class GotoRunnable implements Runnable {

    private final Model model;

    public GotoRunnable(final Model model) {
        this.model = model;
    }

    @Override
    public void run() {
        // Lets goto_ be handed to code that takes a Runnable.
        this.model.writeErrorPage();
    }
}
