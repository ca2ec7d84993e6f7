/*
 * Reads the sound list from the R.xml.sounds resource into two parallel arrays of names and IDs.
 * Slot 0 is always the system default, with ID 0. A popup shows the names array directly, and the
 * lookup methods convert between a popup index and a sound ID in both directions. getUriForSoundId
 * turns an ID into a playable URI.
 */
package com.pelvelio.istudiezpro.settings;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.bridge.Global;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Contains the list of developer added sounds in the app.
 */
public class SoundsDataSource
{
    /**
     * Parallel arrays: mSoundNames[i] is the label shown for sound ID mIDs[i].
     */
    String[] mSoundNames;
    int[] mIDs;
    Context mContext;

    public SoundsDataSource(Context context)
    {
        mContext = context;

        Resources resources = context.getResources();
        XmlResourceParser parser = resources.getXml(R.xml.sounds);
        // Without a parser, both arrays stay null.
        if (parser == null) return;

        ArrayList<Integer> ids = new ArrayList<Integer>();
        ArrayList<String> soundNames = new ArrayList<String>();

        // Added before the XML entries so the default always sits at popup index 0 with ID 0.
        ids.add(0);
        soundNames.add(Global.getLocalizedString("System Default"));

        boolean bContinue = true;
        try
        {
            // Runs until END_DOCUMENT; every tag other than sound is ignored.
            do
            {
                parser.next();
                int eventType = parser.getEventType();
                switch (eventType)
                {
                case XmlResourceParser.START_TAG:
                	String tagName = parser.getName();
                    if (tagName.equals("sound"))
                    {
                        int id = parser.getAttributeIntValue(null, "id", -1);
                        String name = parser.getAttributeValue(null, "name");
                        // An entry with no name is skipped, as is one whose id attribute is
                        // missing (read as -1) or negative.
                        if (id >= 0 && name != null)
                        { 
                            ids.add(id);
                            soundNames.add(name);
                        }
                    }
                    break;
                case XmlResourceParser.END_DOCUMENT:
                    bContinue = false;
                    break;
                }
            }
            while (bContinue);
            
        } catch (XmlPullParserException e)
        {
            e.printStackTrace();
        } catch (IOException e)
        {
            e.printStackTrace();
        } finally
        {
            parser.close();
        }

        // Entries read before an XML or IO error are kept, because both exceptions are only
        // logged; the parser is closed either way.
        int nSounds = ids.size();
        
        mSoundNames = new String[nSounds];
        mSoundNames = soundNames.toArray(mSoundNames);

        mIDs = new int[nSounds];
        int i = 0;
        for(Integer soundId : ids) {
        	mIDs[i] = soundId;
        	i++;
        }
    }

    public String[] getPopupStrings() {
        return mSoundNames;
    }

    public int getPopupIndexForSoundId(int soundId)
    {
        // The first matching index wins, so a duplicate ID maps to its earliest entry; an absent
        // ID gives -1.
        int result = -1;
        for (int i=0; i<mIDs.length; ++i)
        {
            if (soundId == mIDs[i])
            {
                result = i;
                break;
            }
        }
        return result;
    }

    public String getPopupStringForSoundId(int soundId)
    {
        // An unknown ID yields the literal "None" rather than null.
        String result = "None";
        int index = getPopupIndexForSoundId(soundId);
        if (index >= 0) {
            result = mSoundNames[index];
        }
        return result;
    }

    public int getSoundIdForPopupIndex(int index, boolean play)
    {
        // The index must lie in 0..mIDs.length-1; when play is set, the sound is previewed before
        // its ID is returned.
        int id = mIDs[index];
        if (play) {
        	Uri soundUri = getUriForSoundId(id, mContext);
            Ringtone ringtone = RingtoneManager.getRingtone(mContext, soundUri);
            ringtone.play();            
        }
        return id;
    }
    
    /**
     * Returns the Uri for the sound that we store inside the app bundle
     */
    public static Uri getUriForSoundId(int soundId, Context context) {
    	// Any ID other than 0 names a raw resource "s" plus the ID in the app package; for
    	// example, ID 5 becomes raw/s5. ID 0 returns the system notification sound instead.
    	String soundUri = "android.resource://" + context.getPackageName() + "/raw/s" + Integer.valueOf(soundId).toString();
    	if(soundId == 0) {
    		return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    	}
    	
    	return Uri.parse(soundUri);
    }
}
