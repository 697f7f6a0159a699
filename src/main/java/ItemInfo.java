/**
 * 任务，GameState.npcs 的元素，由 GameMain 从 /option/task.txt 读入。
 * state: 0 未接，1 GETTASK 之后，K 为 SETTASK 设的阶段，-1 OVERTASK 之后。
 */
public final class ItemInfo {
    public int rank;
    public boolean mainTask;
    public boolean completed;
    public String displayName;
    public int category;
    public int state;
}
