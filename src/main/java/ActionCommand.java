/**
 * 脚本动作命令，由 MapLoader.parseCommand 创建，GameMain 按 opcode 执行。只有字段，没有方法。
 * 构造函数的最后一个参数总是 opcode；未用到的字段保持默认值。
 */
public final class ActionCommand {
    /**
     * Every constructor sets opcode last; fields that the chosen constructor does not name stay at
     * 0, false or null.
     */
    public int opcode;
    public int argA;
    public int argB;
    public int argC;
    public int argD;
    public int argE;
    public int argF;
    public int argG;
    public int argH;
    // SPEAK、GAMEHINT 的文字
    public String label;
    // SENCELAYOUT 的图片名
    public String text;
    public boolean showBackground;
    // SELEVENT 的选项与目标；DELVECTOR、RECVECTOR 只用 values {map, type, id}
    public String[] labels;
    public int[] values;
    public int[][] table;

    public ActionCommand(int opcode) {
        this.opcode = opcode;
    }

    /**
     * Only argA is set, so commands built this way read nothing from argB to argH.
     */
    public ActionCommand(int a, int opcode) {
        this.argA = a;
        this.opcode = opcode;
    }

    /**
     * SETTASK、DELEVENT、RECEVENT、ADDPOINT 读 argC，FOCUSSCREEN 读 argB，所以 x 两处都存。
     */
    public ActionCommand(int a, int x, int opcode) {
        this.argA = a;
        this.argB = x;
        this.argC = x;
        this.opcode = opcode;
    }

    /**
     * MOVESCREEN 读 argB（速度），ISHAVEMONEY、ISSMS 读 argA，LOSTITEM、GETITEM 读 argF（数量）。
     */
    public ActionCommand(int d, int e, int x, int opcode) {
        this.argD = d;
        this.argE = e;
        this.argA = x;
        this.argB = x;
        this.argF = x;
        this.opcode = opcode;
    }

    /**
     * Fills argA, argD, argE and argG; argB, argC, argF and argH stay 0.
     */
    public ActionCommand(int a, int d, int e, int g, int opcode) {
        this.argA = a;
        this.argD = d;
        this.argE = e;
        this.argG = g;
        this.opcode = opcode;
    }

    /**
     * The parameter order (h, a, f, d, e) does not follow the field order, so callers must pass
     * values in this sequence.
     */
    public ActionCommand(int h, int a, int f, int d, int e, int opcode) {
        this.argH = h;
        this.argA = a;
        this.argF = f;
        this.argD = d;
        this.argE = e;
        this.opcode = opcode;
    }

    /**
     * The text goes into label, not text; argA carries the one number.
     */
    public ActionCommand(String label, int a, int opcode) {
        this.label = label;
        this.argA = a;
        this.opcode = opcode;
    }

    /**
     * Only this constructor sets text and showBackground, together with argG.
     */
    public ActionCommand(boolean showBackground, String text, int g, int opcode) {
        this.showBackground = showBackground;
        this.text = text;
        this.argG = g;
        this.opcode = opcode;
    }

    /**
     * Both arrays are kept as the same references, so later changes by the caller show through in
     * the command.
     */
    public ActionCommand(String[] labels, int[] values, int opcode) {
        this.labels = labels;
        this.values = values;
        this.opcode = opcode;
    }

    /**
     * Only table and opcode are set; each row's layout depends on the opcode that reads it.
     */
    public ActionCommand(int[][] table, int opcode) {
        this.table = table;
        this.opcode = opcode;
    }
}
