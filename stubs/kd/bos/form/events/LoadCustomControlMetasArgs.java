// Stand-in for the host's event that lets plug-ins add control metadata; the stand-in fires it with nothing to add.
package kd.bos.form.events;

public class LoadCustomControlMetasArgs {
}
