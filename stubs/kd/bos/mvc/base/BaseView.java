// Stand-in for the host's view of a form with a record (bill or base data); an interface here, as callers only test for it.
package kd.bos.mvc.base;

import kd.bos.form.IFormView;

public interface BaseView extends IFormView {
}
