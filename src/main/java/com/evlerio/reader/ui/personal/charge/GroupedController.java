/*
 * Abstract Controller base that requires each subclass to report an integer group type. Both
 * constructors pass their arguments straight to Controller.
 */
package com.evlerio.reader.ui.personal.charge;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;

public abstract class GroupedController extends Controller {

    public GroupedController(ManagedContextBase context, int publicContextId) {
        super(context, publicContextId);
    }

    public GroupedController(ManagedContextBase context) {
        super(context);
    }

    /**
     * 将同一种 {@link Controller} 进行分组
     * @return Controller 的分组类型
     */
    public abstract int getGroupType();
}
