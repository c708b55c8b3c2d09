// Stand-in for the customer display (pole display) of the cash register: prints the lines it is
// given to standard output.
package kasa.device;

public class CustomerDisplay {

    public int getColumns() {
        return 20;
    }

    public void show(String... lines) {
        for (String line : lines) {
            System.out.println("[Displej] |" + line + "|");
        }
    }
}
