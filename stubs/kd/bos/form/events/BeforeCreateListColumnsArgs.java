// Stand-in for the host's event before a list builds its columns.
package kd.bos.form.events;

public class BeforeCreateListColumnsArgs {
}
