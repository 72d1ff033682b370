/*
 * Lets the user pick which store channels they want and saves the picks. The state lives in one
 * set that holds the channels the user has left unchosen. Each row click flips a channel in that
 * set and flips its checkbox, updateCheckBox repaints all six boxes from the set, and
 * saveUserChannel writes the set to PersonalPrefs. On the first activation the set is loaded from
 * prefs, with an older user type or gender setting migrated when no set is stored yet, and a log
 * entry lists the chosen channels. Leaving by back or by the store button goes through
 * saveUserChannel, which can refuse and keep the page open.
 */
package com.evlerio.reader.ui.personal;

import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.ReaderFeature;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.prefs.PersonalPrefs;
import com.evlerio.reader.domain.account.prefs.PersonalPrefsInterface.UserChannel;
import com.evlerio.reader.domain.statistics.auto.processor.AutoLogManager;
import com.evlerio.reader.ui.general.DkToast;
import com.evlerio.reader.ui.general.PageHeaderView;
import com.evlerio.readercore.R;

import java.util.HashSet;
import java.util.Set;

public class UserTypeController extends Controller {

    private final CheckBox mPubCheckBox;
    private final CheckBox mMaleCheckBox;
    private final CheckBox mFemaleCheckBox;
    private final CheckBox mComicCheckBox;
    private final CheckBox mAudioCheckBox;
    private final CheckBox mFreeCheckBox;

    /**
     * Channels the user has switched off. A channel absent from this set counts as chosen, so an
     * empty set means every channel is on.
     */
    private final Set<String> mUnChosenChannel = new HashSet<>();

    public UserTypeController(ManagedContextBase context) {
        super(context);

        setContentView(R.layout.personal__user_type_view);

        PageHeaderView mHeaderView = findViewById(R.id.personal__user_type_view__header);
        mHeaderView.setCenterTitle(R.string.personal__user_type_view__header);

        mPubCheckBox = findViewById(R.id.personal__user_type_view__pub_checkbox);
        mMaleCheckBox = findViewById(R.id.personal__user_type_view__male_checkbox);
        mFemaleCheckBox = findViewById(R.id.personal__user_type_view__female_checkbox);
        mComicCheckBox = findViewById(R.id.personal__user_type_view__comic_checkbox);
        mAudioCheckBox = findViewById(R.id.personal__user_type_view__audio_checkbox);
        mFreeCheckBox = findViewById(R.id.personal__user_type_view__free_checkbox);

        // The state passed is the box's value after the flip on the next line. For example, an
        // unchecked box gives !false = true, so the channel is removed from the unchosen set, and
        // then the box becomes checked.
        findViewById(R.id.personal__user_type_view__pub).setOnClickListener(v -> {
            setUserChannel(UserChannel.publication, !mPubCheckBox.isChecked());
            mPubCheckBox.setChecked(!mPubCheckBox.isChecked());
        });

        findViewById(R.id.personal__user_type_view__male).setOnClickListener(v -> {
            setUserChannel(UserChannel.boyFiction, !mMaleCheckBox.isChecked());
            mMaleCheckBox.setChecked(!mMaleCheckBox.isChecked());
        });

        findViewById(R.id.personal__user_type_view__female).setOnClickListener(v -> {
            setUserChannel(UserChannel.girlFiction, !mFemaleCheckBox.isChecked());
            mFemaleCheckBox.setChecked(!mFemaleCheckBox.isChecked());
        });

        findViewById(R.id.personal__user_type_view__comic).setOnClickListener(v -> {
            setUserChannel(UserChannel.comic, !mComicCheckBox.isChecked());
            mComicCheckBox.setChecked(!mComicCheckBox.isChecked());
        });

        findViewById(R.id.personal__user_type_view__audio).setOnClickListener(v -> {
            setUserChannel(UserChannel.audio, !mAudioCheckBox.isChecked());
            mAudioCheckBox.setChecked(!mAudioCheckBox.isChecked());
        });

        // The free-fiction row is wired and shown only when hitGreyScale is true. Otherwise it
        // stays hidden, and its channel changes only through the set loaded from prefs.
        if (AccountManager.get().hitGreyScale()) {
            findViewById(R.id.personal__user_type_view__free).setOnClickListener(v -> {
                setUserChannel(UserChannel.freeFiction, !mFreeCheckBox.isChecked());
                mFreeCheckBox.setChecked(!mFreeCheckBox.isChecked());
            });
            findViewById(R.id.personal__user_type_view__free).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.personal__user_type_view__free).setVisibility(View.GONE);
        }

        findViewById(R.id.personal__user_type_view__go_to_store).setOnClickListener(v -> {
            // Navigation to the store happens only after the set is saved. When saving is refused,
            // the page stays where it is.
            if (saveUserChannel()) {
                getContext().queryFeature(ReaderFeature.class).navigate("evlerio-reader://store", null, false, null);
            }
        });
    }

    @Override
    protected void onActive(boolean first) {
        super.onActive(first);

        if (first) {

            // With no stored set yet, older settings are migrated. A positive user type takes
            // priority; otherwise the gender setting is merged.
            if (PersonalPrefs.get().getUnChosenUserChannel() == null) {
                int originType = PersonalPrefs.get().getUserType();
                if (originType > 0) {
                    PersonalPrefs.get().mergeUserTypeToChannel(originType);
                } else {
                    PersonalPrefs.get().mergeUserGenderToChannel();
                }
            }

            // If the merge still left no stored set, the empty in-memory set is saved, so every
            // channel starts chosen. Otherwise the stored set replaces the in-memory one.
            if (PersonalPrefs.get().getUnChosenUserChannel() == null) {
                PersonalPrefs.get().setUnChosenUserChannel(mUnChosenChannel, true);
            } else {
                mUnChosenChannel.clear();
                mUnChosenChannel.addAll(PersonalPrefs.get().getUnChosenUserChannel());
            }

            StringBuilder sb = new StringBuilder();
            for (String chosenChannel : UserChannel.convertUnchosenToChosenChannels(mUnChosenChannel)) {
                sb.append(chosenChannel);
                sb.append(", ");
            }

            // The substring trims the trailing ", " that the loop adds after each name, so "a, b,
            // " becomes "a, b".
            AutoLogManager.get().addExtraInfoToView("pref", sb.substring(0, sb.length() - 2), getContentView());
            AutoLogManager.get().onView(getContentView());

            updateCheckBox();
        }
    }

    @Override
    protected boolean onBack() {
        // Returning true consumes the back press, so the page stays open while saving is refused.
        if (!saveUserChannel()) {
            return true;
        }
        return super.onBack();
    }

    private void setUserChannel(String channel, boolean checked) {
        if (checked) {
            mUnChosenChannel.remove(channel);
        } else {
            mUnChosenChannel.add(channel);
        }
    }

    /**
     * Repaints each box from the set: a channel in the set is unchecked, and any other channel is
     * checked.
     */
    private void updateCheckBox() {
        if (mUnChosenChannel.contains(UserChannel.publication)) {
            mPubCheckBox.setChecked(false);
        } else {
            mPubCheckBox.setChecked(true);
        }

        if (mUnChosenChannel.contains(UserChannel.boyFiction)) {
            mMaleCheckBox.setChecked(false);
        } else {
            mMaleCheckBox.setChecked(true);
        }

        if (mUnChosenChannel.contains(UserChannel.girlFiction)) {
            mFemaleCheckBox.setChecked(false);
        } else {
            mFemaleCheckBox.setChecked(true);
        }

        if (mUnChosenChannel.contains(UserChannel.comic)) {
            mComicCheckBox.setChecked(false);
        } else {
            mComicCheckBox.setChecked(true);
        }

        if (mUnChosenChannel.contains(UserChannel.audio)) {
            mAudioCheckBox.setChecked(false);
        } else {
            mAudioCheckBox.setChecked(true);
        }

        // This box is set even while its row is hidden, so it still matches the loaded set.
        if (mUnChosenChannel.contains(UserChannel.freeFiction)) {
            mFreeCheckBox.setChecked(false);
        } else {
            mFreeCheckBox.setChecked(true);
        }
    }

    /**
     * When UserChannel.isEmptyStore is true for the set, this shows a toast and returns false
     * without saving anything. Otherwise it stores the set and returns true. Both onBack and the
     * store button act on this result.
     */
    private boolean saveUserChannel() {
        if (UserChannel.isEmptyStore(mUnChosenChannel)) {
            DkToast.makeText(getContext(), R.string.personal__user_type_view__empty_store, Toast.LENGTH_SHORT).show();
            return false;
        }
        PersonalPrefs.get().setUnChosenUserChannel(mUnChosenChannel, true);
        return true;
    }
}
