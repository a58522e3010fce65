/*
 * Lets the user create a contact or edit an existing one: first, middle and family name plus a
 * single telephone number. onCreate reads the "uid" extra into resourceId and, for a positive id,
 * fills the fields from the stored contact and its first telephone row. On submit, a non-empty
 * first name is required; resourceId then decides between updating the stored contact and saving a
 * new one. Both paths end in saveTelephone, which writes the typed number to the contact's first
 * telephone row.
 */
package com.pelroza.activities.contact;

import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.pelroza.activities.analytics.GoogleAnalyticsActivity;
import com.pelroza.models.contact.Contact;
import com.pelroza.models.contact.Telephone;
import com.pelroza.utils.contact.ContactResourceUtils;
import com.pelroza.utils.db.CursorUtils;
import com.pelroza.yello.R;

public class ContactFormActivity extends GoogleAnalyticsActivity {

    /**
     * Holds -1 for a new contact; otherwise the id of the contact being edited, set once in
     * onCreate from the "uid" extra.
     */
    private long resourceId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_form);

        final EditText fnEditText = (EditText) findViewById(R.id.fnEditText);
        final EditText middleNameEditText = (EditText) findViewById(R.id.middleNameEditText);
        final EditText familyNameEditText = (EditText) findViewById(R.id.familyNameEditText);
        final EditText telephoneValueEditText = (EditText) findViewById(R.id.telephoneValueEditText);

        if(getIntent() != null){
            // -1 marks a new contact when no id was passed
            long id = getIntent().getLongExtra("uid", -1);
            setResourceId(id);
            // Only ids above zero are prefilled, so an id of 0 shows empty fields.
            if(id > 0){
                Cursor contactCursor = Contact.query(getApplicationContext(), Contact.CONTENT_URI.buildUpon().appendPath(String.valueOf(id)).build(), null, null, null, null);

                if (CursorUtils.hasValue(contactCursor)) {
                    contactCursor.moveToFirst();
                    Contact item = Contact.fromCursor(contactCursor);

                    fnEditText.setText(item.getFn());
                    middleNameEditText.setText(item.getMiddle_name());
                    familyNameEditText.setText(item.getFamily_name());

                    // Only the first matching telephone row is shown; any further rows for this
                    // contact are left out of the form.
                    Cursor cursor = Telephone.query(getApplicationContext(), Telephone.CONTENT_URI, null, Telephone.RESOURCE_ID + "=?", new String[]{String.valueOf(item.getId())}, null);
                    if (CursorUtils.hasValue(cursor)) {
                        cursor.moveToFirst();
                        Telephone telItem = Telephone.fromCursor(cursor);
                        telephoneValueEditText.setText(telItem.getValue());
                        cursor.close();
                    }
                    contactCursor.close();

                }
            }
        }

        Button submitButton = (Button) findViewById(R.id.submitButton);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Middle and family names may be empty; only the first name is checked.
                if(fnEditText.getText() != null && fnEditText.getText().length() > 0){
                    String fnValue = fnEditText.getText().toString();
                    // Any id from 0 upward takes the update path. If no contact row matches the
                    // id, nothing is saved and no message is shown.
                    if(getResourceId() > -1){
                        Cursor contactCursor = Contact.query(getApplicationContext(), Contact.CONTENT_URI.buildUpon().appendPath(String.valueOf(getResourceId())).build(), null, null, null, null);
                        if (CursorUtils.hasValue(contactCursor)) {
                            Contact item = Contact.fromCursor(contactCursor);
                            item.setFn(fnValue);
                            item.setMiddle_name(middleNameEditText.getText().toString());
                            item.setFamily_name(familyNameEditText.getText().toString());
                            item.save(getApplicationContext(), true);
                            saveTelephone(item.getId(), telephoneValueEditText.getText().toString());
                        }
                        CursorUtils.close(contactCursor);
                    }
                    else{
                        // New contacts are created from the first name, then given the other two
                        // names before the single save.
                        Contact item = new Contact(fnValue);
                        item.setMiddle_name(middleNameEditText.getText().toString());
                        item.setFamily_name(familyNameEditText.getText().toString());
                        item.save(getApplicationContext());
                        // Uses the id the item reports after save as the telephone row's resource
                        // id.
                        saveTelephone(item.getId(), telephoneValueEditText.getText().toString());
                    }
                }
                else{
                    // Shown whenever the first-name field is empty; nothing is written.
                    Toast.makeText(getApplicationContext(), "Please do not put name empty", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Writes the number to the contact's first telephone row, the one the form shows, or adds a
     * row when the contact has none and a number was typed.
     */
    private void saveTelephone(long contactId, String number) {
        Cursor cursor = Telephone.query(getApplicationContext(), Telephone.CONTENT_URI, null, Telephone.RESOURCE_ID + "=?", new String[]{String.valueOf(contactId)}, null);
        Telephone telItem = null;
        if (CursorUtils.hasValue(cursor)) {
            cursor.moveToFirst();
            telItem = Telephone.fromCursor(cursor);
        } else if (number.length() > 0) {
            telItem = new Telephone(null, number, contactId);
        }
        CursorUtils.close(cursor);
        if (telItem != null) {
            telItem.setValue(number);
            // Both the raw text and the form produced by ContactResourceUtils.modifyNumber are
            // stored on the row.
            telItem.setModified_value(ContactResourceUtils.modifyNumber(number));
            telItem.save(getApplicationContext());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_contact_form, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed here but triggers no action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void setResourceId(long resourceId) {
        this.resourceId = resourceId;
    }

    public long getResourceId() {
        return resourceId;
    }
}
