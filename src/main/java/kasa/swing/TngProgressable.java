/*
 * Declares four callbacks with no default behaviour; each implementation decides how progress is
 * shown.
 */
package kasa.swing;

/**Priebeh dlhej ulohy: start s popisom, pocet krokov, hotove kroky, koniec.
 */
public interface TngProgressable {
	void start(String text);

	void setMax(int max);

	void setProgress(int done);

	void end();
}
