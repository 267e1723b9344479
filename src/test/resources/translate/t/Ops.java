/*
 * Test program whose methods each exercise a kind of instruction for the translator, including
 * native calls, switches, wide increments, constants, field access, object and array creation,
 * casts and a try/catch/finally. main calls every one of them, and the flag and code tests read
 * their translated forms.
 */
package t;

public class Ops implements Action {
    static int mode = 7;
    static long total;
    static Ops last;

    long count;
    double rate;
    String label;

    public static void main(String[] args) {
        // The receiver is a Sub, so calls runs on a subclass instance.
        Ops ops = new Sub();
        ops.calls(ops);
        Ext.ext();
        own();
        mode = own(2L);
        wide(5);
        // Nesting the calls passes one result into the next, so each static method is called from
        // main.
        branch(table(lookup(guarded(1))));
        ops.objects(constants());
        ops.fields();
    }

    static native void own();

    static native int own(long value);

    static int branch(int a) {
        if (a > 0) {
            a = -a;
        }
        while (a < 100) {
            a += 7;
        }
        return a;
    }

    static int wide(int w) {
        // 300 does not fit iinc's signed byte operand, so this increment needs the wide form.
        w += 300;
        return w;
    }

    static int table(int k) {
        // Cases 1 to 3 are dense, unlike lookup's sparse 1 and 1000.
        switch (mode) {
            case 1: return 10;
            case 2: return 20;
            case 3: return k;
            default: return 0;
        }
    }

    static int lookup(int k) {
        switch (k + 1) {
            case 1: return 1;
            case 1000: return 2;
            default: return 0;
        }
    }

    static Object constants() {
        int i = 100000;
        float f = 1.5f;
        long l = 1234567890123L;
        double d = 2.5;
        short s = 1000;
        // Mixes int, float, long, double and short constants of sizes beyond small immediates.
        mode = i + s + (int) f + (int) l + (int) d;
        return "hello";
    }

    void fields() {
        count = count + 1;
        label = "x";
        rate = 0.5;
        total = count;
        last = this;
    }

    void calls(Action a) {
        helper();
        secret();
        act(1);
        a.act(2);
        mode = tl.Util.twice(3) + hashCode();
    }

    static void helper() {
    }

    private void secret() {
    }

    public final int act(int value) {
        return value;
    }

    Object objects(Object o) {
        Ops ops = new Ops();
        int[] ints = new int[2];
        Action[] actions = new Action[1];
        long[][] grid = new long[2][3];
        boolean b = o instanceof Ops;
        Action a = (Action) o;
        int[] back = (int[]) o;
        if (b) {
            return ops;
        }
        return actions;
    }

    static int guarded(int k) {
        // Dividing by k throws for 0, which sends control through the catch before the finally.
        try {
            k = 10 / k;
        } catch (RuntimeException e) {
            k = -1;
        } finally {
            mode = k;
        }
        return k;
    }
}
