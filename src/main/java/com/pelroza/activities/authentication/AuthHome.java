/*
 * Landing screen for authentication that removes every stored account of one fixed type each time
 * it is created. It then sends the user on to sign-up or sign-in, or opens the terms or privacy
 * pages in a browser. Extras that arrive with this activity's intent are passed on to the sign-up
 * or sign-in screen, so flags set by the caller survive the hop. getAccounts feeds both
 * removeAccount and hasAccountRegistered, and all three use the AccountManager obtained in
 * onCreate, so they must not run before onCreate.
 */
package com.pelroza.activities.authentication;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelroza.yello.R;

public class AuthHome extends Activity implements View.OnClickListener 
{
    TextView tvSignIn,tvSignUp,tvTerms,tvPolicy;
    AccountManager accountManager ;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_auth_home);
        TextView tvTitle  = (TextView)findViewById(R.id.tv_title);
        // The title uses the Light font file even though the variable is named typeFaceBold.
        Typeface typeFaceBold = Typeface.createFromAsset(getApplicationContext().getAssets(), "OpenSans-Light.ttf");
        tvTitle.setTypeface(typeFaceBold);
        
        tvTerms= (TextView)findViewById(R.id.tv_terms);
        tvPolicy = (TextView)findViewById(R.id.tv_policy);
        tvTerms.setOnClickListener(this);
        tvPolicy.setOnClickListener(this);
        Typeface typeFaceRegular = Typeface.createFromAsset(getApplicationContext().getAssets(), "OpenSans-Regular.ttf");

        tvTerms.setTypeface(typeFaceRegular);
        tvPolicy.setTypeface(typeFaceRegular);
     
        
        

        Typeface typeFaceSemiBold = Typeface.createFromAsset(getApplicationContext().getAssets(), "OpenSans-Semibold.ttf");


        tvSignIn  = (TextView)findViewById(R.id.tv_sign_in);
        tvSignUp  = (TextView)findViewById(R.id.tv_sign_up);
        tvSignUp.setTypeface(typeFaceSemiBold);
        tvSignIn.setTypeface(typeFaceSemiBold);
        tvSignIn.setOnClickListener(this);
        tvSignUp.setOnClickListener(this);
        // Must be assigned before removeAccount runs, because getAccounts dereferences it.
        accountManager = AccountManager.get(getApplicationContext());
        // Runs on every creation, so reaching this screen always starts removing any account of
        // the type from a previous session.
        removeAccount();
    }

    @Override
    public void onClick(View v)
    {
        // Read once per click, and it is null when the launching intent carried no extras, hence
        // the null checks before copying.
        Bundle hasExtras = getIntent().getExtras();
        switch(v.getId())
        {
        case R.id.tv_sign_up:
        {
            Intent intent = new Intent(getApplicationContext(),SignUpActivityNew.class);
            if(hasExtras!=null){
                intent.putExtras(hasExtras);
            }
            startActivity(intent);
            // Finishing removes this screen from the back stack, so Back from sign-up or sign-in
            // does not come back here; the terms and policy cases below keep it open instead.
            finish();
            break;
        }
        case R.id.tv_sign_in:
        {
            Intent intent = new Intent(getApplicationContext(),SignInActivityNew.class);
            if(hasExtras!=null){
                intent.putExtras(hasExtras);
            }
            startActivity(intent);
            finish();
            break;
        }
        
        case R.id.tv_terms:
            final String url="http://app.example/#/content/tandc";
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        break;

        case R.id.tv_policy:
            final String newUrl="http://app.example/#/content/privacypolicy";
            final Intent policyIntent = new Intent(Intent.ACTION_VIEW);
            policyIntent.setData(Uri.parse(newUrl));
            startActivity(policyIntent);
        
        }
    }

    /**
     * Each removal is queued with no callback and no handler, so this method does not wait for the
     * accounts to go. It returns true whether or not any account existed or was removed.
     */
    public boolean removeAccount()
    {
     Account[] accounts = getAccounts();
     if(accounts!=null&&accounts.length>0)
     {
      for(int i=0;i<accounts.length;i++)
      {
       accountManager.removeAccount(accounts[i],null,null);
      }
     }
     return true;
    }
    
    public Account[] getAccounts()
    {
     Account[] accounts = accountManager.getAccountsByType("com.lantas.phonebookbeta.accounts");
     return accounts;
    }
    
    /**
     * True only when at least one account of the type is registered; a null array counts as none.
     */
    public boolean hasAccountRegistered()
    {
     Account[] accounts = getAccounts();
     if(accounts!=null&&accounts.length>0){
      return true;
     }else{
      return false;
     }
    }
}
