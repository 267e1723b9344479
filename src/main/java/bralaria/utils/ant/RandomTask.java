/*
 * Ant task that picks a uniformly random integer from min to max inclusive and stores it in a
 * property, which setNewProperty leaves unchanged if it is already defined.
 */
package bralaria.utils.ant;

import java.util.Random;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class RandomTask extends Task {
    private int min;
    private int max;
    private String property;

    private Random random = new Random(System.currentTimeMillis());

    public void execute() throws BuildException {
        if (min > max) {
            throw new BuildException("Min is bigger than max");
        }

        // For example, min 3 and max 5 call nextInt(3), giving 3, 4 or 5.
        int v = min + random.nextInt(max - min + 1);
        getProject().setNewProperty(property, String.valueOf(v));
    }

    public void setMin(String min) {
        this.min = Integer.parseInt(min);
    }

    public void setMax(String max) {
        this.max = Integer.parseInt(max);
    }

    public void setProperty(String property) {
        this.property = property;
    }

}
