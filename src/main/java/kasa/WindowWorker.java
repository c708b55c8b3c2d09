/*
 * Runs a long task on its own thread while a modal progress dialog blocks the caller. execute
 * builds the dialog and calls setVisible, which blocks until dispose. The windowOpened listener
 * starts the task thread, and that thread always queues dispose when it ends. Each TngProgressable
 * method queues its change on the Swing thread, so the task can call them from its own thread.
 */
package kasa;

import java.awt.BorderLayout;
import java.awt.KeyboardFocusManager;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import kasa.swing.TngProgressable;
import kasa.swing.TngSwing;

/**Spusti dlhu ulohu v samostatnom vlakne; pocas nej je otvorene modalne okno s priebehom, ktory
 * uloha hlasi cez TngProgressable. Chybu ulohy zobrazi po zatvoreni okna.
 */
public class WindowWorker extends JDialog implements TngProgressable {
	/**Uloha s priebehom. */
	public interface TaskProgressable {
		void run(TngProgressable progress) throws Exception;
	}

	private final JLabel label = new JLabel(" ");
	private final JProgressBar bar = new JProgressBar();
	/**
	 * Written by the task thread and read by execute after setVisible returns; volatile makes that
	 * write visible to the other thread.
	 */
	private volatile Throwable error;

	private WindowWorker(String title, TaskProgressable task) {
		// The owner is whatever window is active at call time, and the dialog is centred over it;
		// APPLICATION_MODAL keeps input from the other windows until dispose.
		super(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(), title, ModalityType.APPLICATION_MODAL);
		// The task cannot be interrupted, so the window closes only when the task ends.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		JPanel p = new JPanel(new BorderLayout(0, 8));
		p.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		p.add(label, BorderLayout.NORTH);
		p.add(bar, BorderLayout.CENTER);
		bar.setStringPainted(true);
		setContentPane(p);
		setSize(400, 120);
		setLocationRelativeTo(getOwner());
		// The task starts once the window is open, so its closing can never come before the opening.
		addWindowListener(new WindowAdapter() {
			@Override public void windowOpened(WindowEvent e) {
				new Thread(() -> {
					try {
						task.run(WindowWorker.this);
					} catch(Throwable ex) {
						error = ex;
					} finally {
						// dispose is queued after every progress change the task queued earlier,
						// so those run first; being in finally, it runs after a failure too.
						SwingUtilities.invokeLater(WindowWorker.this::dispose);
					}
				}, title).start();
			}
		});
	}

	public static void execute(String title, TaskProgressable task) {
		WindowWorker w = new WindowWorker(title, task);
		w.setVisible(true);
		if(w.error != null)
			TngSwing.exceptionShow(w.error);
	}

	@Override public void start(String text) {
		SwingUtilities.invokeLater(() -> {
			label.setText(text);
			bar.setIndeterminate(true);
		});
	}

	@Override public void setMax(int max) {
		SwingUtilities.invokeLater(() -> {
			bar.setIndeterminate(false);
			bar.setMaximum(max);
		});
	}

	@Override public void setProgress(int done) {
		SwingUtilities.invokeLater(() -> bar.setValue(done));
	}

	@Override public void end() {
		SwingUtilities.invokeLater(() -> {
			bar.setIndeterminate(false);
			bar.setValue(bar.getMaximum());
		});
	}
}
