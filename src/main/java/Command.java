/**
 * One script command in ScriptRunner's doubly linked list. packed is the id of the event that
 * runs it.
 */
public final class Command {
    /**
     * packed, not the command's order in the list, is what ties a command to the event that runs
     * it.
     */
    public int packed;
    public byte opcode;
    public byte arg1;
    public byte arg2;
    public String text;
    public Command next = null;
    public Command prev = null;

    public Command(int id, byte opcode, byte arg1, byte arg2, String text) {
        this.packed = id;
        this.opcode = opcode;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.text = text;
    }

    /**
     * Unlinks the command, joining its neighbours.
     */
    public final void release() {
        if (this.prev != null) {
            this.prev.next = this.next;
        }
        if (this.next != null) {
            this.next.prev = this.prev;
        }
        // Clearing both links means a released command reaches nothing, and releasing it again
        // changes no other command.
        this.next = null;
        this.prev = null;
    }
}
