package com.evlerio.reader.ui.personal;

import com.evlerio.core.app.ManagedContextBase;

/**
 * The phone page of the user's reading experience: statistics and read books.
 */
public class PersonalInfoController extends StatusBarController {
    public PersonalInfoController(ManagedContextBase context) {
        super(context, true);
        setContentView(new PersonalExperienceView(getContext(), new MyReadingStatisticsContext(), null));
    }
}
