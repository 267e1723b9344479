package bralaria;

/**
 * Main entry class to start the <code>Link</code> process. The name of the initial module
 * definition file has to be specified as the single command line argument.
 */
public class Link {

    /**
     * Method to start the <code>Link</code> process. The name of the initial module definition
     * file has to be specified as the single command line argument.
     * 
     * @param args the command line arguments
     * @throws Exception if any error occurs during the configuration
     */
    public static void main(String[] args) throws Exception {
        // With no argument, print usage and return normally instead of failing on args[0].
        // Arguments after the first are ignored.
        if (args.length == 0) {
            System.out.println("Usage: " + Link.class.getName() + " configFile");
            return;
        }
        new DefFileConfig(args[0]).doConfig();
    }
}
