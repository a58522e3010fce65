/*
 * Dispatches each contacts-area URI to one of ten sub-providers according to its first path
 * segment. The constructor builds every sub-provider once with the base provider's context and
 * permissions and stores each one under a route code. It then registers each segment both alone
 * and followed by an item segment. getProvider reduces the URI with getRelativeMatchableUri,
 * matches it and returns the stored instance, so repeated calls for one route get the same object.
 * An unknown or unreducible URI yields null.
 */
package com.pelroza.provider.contact;

import android.content.Context;
import android.content.UriMatcher;
import android.net.Uri;

import com.pelroza.provider.BaseAbstractContentProvider;
import com.pelroza.provider.BaseAbstractContentProviderRouter;

import java.util.HashMap;

public class ContactContentProviderRouter extends BaseAbstractContentProviderRouter {

  /**
   * Patterns here are relative to the authority, such as contacts or contacts/5; a matcher
   * installed through setsUriMatcher must return the codes below, or getProvider finds nothing.
   */
  protected UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
  /**
   * Keyed by the route codes below and filled once in the constructor, so getProvider never
   * creates providers.
   */
  protected HashMap<Integer, BaseAbstractContentProvider> providerMapper = new HashMap<Integer, BaseAbstractContentProvider>();
  public Context context;
  
  //route codes
  private final int ROUTE_CONTACT_CONTENT_PROVIDER = 1;
  /**
   * Each code is both a providerMapper key and a matcher result, so the ten codes must stay
   * distinct.
   */
  private final int ROUTE_TELEPHONE_CONTENT_PROVIDER = 2;
  private final int ROUTE_EMAIL_CONTENT_PROVIDER = 3;
  private final int ROUTE_ORGANIZATION_CONTENT_PROVIDER = 4;
  private final int ROUTE_PHOTO_CONTENT_PROVIDER = 5;
  private final int ROUTE_TITLE_CONTENT_PROVIDER = 6;
  private final int ROUTE_ADDRESS_CONTENT_PROVIDER = 7;
  private final int ROUTE_GEOLOCATION_CONTENT_PROVIDER = 8;
  private final int ROUTE_SHARE_CONTENT_PROVIDER = 9;
  private final int ROUTE_CONTACT_LOCAL_RESOURCE_MAPPING = 10;
  
  /**
   * Source of the context, read and write permissions and path permissions copied into every
   * sub-provider.
   */
  private BaseAbstractContentProvider baseProvider = null;

  public ContactContentProviderRouter(BaseAbstractContentProvider bProvider){
    this.baseProvider = bProvider;
    // Every sub-provider receives the same context and the same three permission values taken from
    // the base provider.
    providerMapper.put(ROUTE_CONTACT_CONTENT_PROVIDER, new ContactContentProvider(this.baseProvider.getContext(), 
      this.baseProvider.getReadPermission(), this.baseProvider.getWritePermission(), 
      this.baseProvider.getPathPermissions()));
    
    providerMapper.put(ROUTE_TELEPHONE_CONTENT_PROVIDER, new TelephoneContentProvider(this.baseProvider.getContext(), 
      this.baseProvider.getReadPermission(), this.baseProvider.getWritePermission(), 
      this.baseProvider.getPathPermissions()));
    
    providerMapper.put(ROUTE_EMAIL_CONTENT_PROVIDER, new EmailContentProvider(this.baseProvider.getContext(), 
      this.baseProvider.getReadPermission(), this.baseProvider.getWritePermission(), 
      this.baseProvider.getPathPermissions()));
    
    providerMapper.put(ROUTE_ORGANIZATION_CONTENT_PROVIDER, new OrganizationContentProvider(this.baseProvider.getContext(), 
      this.baseProvider.getReadPermission(), this.baseProvider.getWritePermission(), 
      this.baseProvider.getPathPermissions()));
    
    providerMapper.put(ROUTE_PHOTO_CONTENT_PROVIDER, new PhotoContentProvider(this.baseProvider.getContext(), 
      this.baseProvider.getReadPermission(), this.baseProvider.getWritePermission(), 
      this.baseProvider.getPathPermissions()));
    
    providerMapper.put(ROUTE_TITLE_CONTENT_PROVIDER, new TitleContentProvider(this.baseProvider.getContext(), 
      this.baseProvider.getReadPermission(), this.baseProvider.getWritePermission(), 
      this.baseProvider.getPathPermissions()));
    
    providerMapper.put(ROUTE_ADDRESS_CONTENT_PROVIDER, new AddressContentProvider(this.baseProvider.getContext(), 
      this.baseProvider.getReadPermission(), this.baseProvider.getWritePermission(), 
      this.baseProvider.getPathPermissions()));
    
    providerMapper.put(ROUTE_GEOLOCATION_CONTENT_PROVIDER, new GeolocationContentProvider(this.baseProvider.getContext(), 
      this.baseProvider.getReadPermission(), this.baseProvider.getWritePermission(), 
      this.baseProvider.getPathPermissions()));
    
    providerMapper.put(ROUTE_SHARE_CONTENT_PROVIDER, new ShareContentProvider(this.baseProvider.getContext(), 
      this.baseProvider.getReadPermission(), this.baseProvider.getWritePermission(), 
      this.baseProvider.getPathPermissions()));
    
    providerMapper.put(ROUTE_CONTACT_LOCAL_RESOURCE_MAPPING, new LocalResourceMappingContentProvider(this.baseProvider.getContext(), 
      this.baseProvider.getReadPermission(), this.baseProvider.getWritePermission(), 
      this.baseProvider.getPathPermissions()));
    
    // Contacts and emails accept only a numeric item segment ("#"), while the other routes accept
    // any text ("*"); contacts/abc therefore matches nothing, but telephones/abc routes to the
    // telephone provider.
    sUriMatcher.addURI("com.pelroza.provider", "contacts", ROUTE_CONTACT_CONTENT_PROVIDER);
    sUriMatcher.addURI("com.pelroza.provider", "contacts/#", ROUTE_CONTACT_CONTENT_PROVIDER);
    
    sUriMatcher.addURI("com.pelroza.provider", "emails", ROUTE_EMAIL_CONTENT_PROVIDER);
    sUriMatcher.addURI("com.pelroza.provider", "emails/#", ROUTE_EMAIL_CONTENT_PROVIDER);
    
    sUriMatcher.addURI("com.pelroza.provider", "telephones", ROUTE_TELEPHONE_CONTENT_PROVIDER);
    sUriMatcher.addURI("com.pelroza.provider", "telephones/*", ROUTE_TELEPHONE_CONTENT_PROVIDER);
    
    sUriMatcher.addURI("com.pelroza.provider", "organizations", ROUTE_ORGANIZATION_CONTENT_PROVIDER);
    sUriMatcher.addURI("com.pelroza.provider", "organizations/*", ROUTE_ORGANIZATION_CONTENT_PROVIDER);
    
    sUriMatcher.addURI("com.pelroza.provider", "photos", ROUTE_PHOTO_CONTENT_PROVIDER);
    sUriMatcher.addURI("com.pelroza.provider", "photos/*", ROUTE_PHOTO_CONTENT_PROVIDER);
    
    sUriMatcher.addURI("com.pelroza.provider", "titles", ROUTE_TITLE_CONTENT_PROVIDER);
    sUriMatcher.addURI("com.pelroza.provider", "titles/*", ROUTE_TITLE_CONTENT_PROVIDER);
    
    sUriMatcher.addURI("com.pelroza.provider", "addresses", ROUTE_ADDRESS_CONTENT_PROVIDER);
    sUriMatcher.addURI("com.pelroza.provider", "addresses/*", ROUTE_ADDRESS_CONTENT_PROVIDER);
    
    sUriMatcher.addURI("com.pelroza.provider", "geolocations", ROUTE_GEOLOCATION_CONTENT_PROVIDER);
    sUriMatcher.addURI("com.pelroza.provider", "geolocations/*", ROUTE_GEOLOCATION_CONTENT_PROVIDER);
    
    sUriMatcher.addURI("com.pelroza.provider", "shares", ROUTE_SHARE_CONTENT_PROVIDER);
    sUriMatcher.addURI("com.pelroza.provider", "shares/*", ROUTE_SHARE_CONTENT_PROVIDER);
    
    sUriMatcher.addURI("com.pelroza.provider", "local_resource_mappings", ROUTE_CONTACT_LOCAL_RESOURCE_MAPPING);
    sUriMatcher.addURI("com.pelroza.provider", "local_resource_mappings/*", ROUTE_CONTACT_LOCAL_RESOURCE_MAPPING);
    
    // Sets depth 1 through the inherited setter, while ContactContentProvider and
    // EmailContentProvider keep their own static depth of 2 for their routed URIs.
    setDepth(1);
  }
  
  public UriMatcher getsUriMatcher() {
    return sUriMatcher;
  }

  /**
   * A replacement matcher affects later getProvider calls, but providerMapper stays as built.
   */
  public void setsUriMatcher(UriMatcher sUriMatcher) {
    this.sUriMatcher = sUriMatcher;
  }

  @Override
  public BaseAbstractContentProvider getProvider(Uri uri) {
    BaseAbstractContentProvider result = null;
    Uri relUri = getRelativeMatchableUri(uri);
    
    if (relUri != null){
      // For example, a relative URI with authority com.pelroza.provider and path emails/3 matches
      // code 3 and returns the EmailContentProvider stored under that key.
      int code = sUriMatcher.match(relUri);
      switch(code){
        case ROUTE_CONTACT_CONTENT_PROVIDER: result = providerMapper.get(this.ROUTE_CONTACT_CONTENT_PROVIDER);
          break;
        case ROUTE_TELEPHONE_CONTENT_PROVIDER: result = providerMapper.get(this.ROUTE_TELEPHONE_CONTENT_PROVIDER);
          break;
        case ROUTE_EMAIL_CONTENT_PROVIDER: result = providerMapper.get(this.ROUTE_EMAIL_CONTENT_PROVIDER);
          break;
        case ROUTE_ORGANIZATION_CONTENT_PROVIDER: result = providerMapper.get(this.ROUTE_ORGANIZATION_CONTENT_PROVIDER);
          break;
        case ROUTE_PHOTO_CONTENT_PROVIDER: result = providerMapper.get(this.ROUTE_PHOTO_CONTENT_PROVIDER);
          break;
        case ROUTE_TITLE_CONTENT_PROVIDER : result = providerMapper.get(this.ROUTE_TITLE_CONTENT_PROVIDER);
          break;
        case ROUTE_ADDRESS_CONTENT_PROVIDER : result = providerMapper.get(this.ROUTE_ADDRESS_CONTENT_PROVIDER);
          break;
        case ROUTE_GEOLOCATION_CONTENT_PROVIDER : result = providerMapper.get(this.ROUTE_GEOLOCATION_CONTENT_PROVIDER);
          break;
        case ROUTE_SHARE_CONTENT_PROVIDER : result = providerMapper.get(this.ROUTE_SHARE_CONTENT_PROVIDER);
          break;
        case ROUTE_CONTACT_LOCAL_RESOURCE_MAPPING : result = providerMapper.get(this.ROUTE_CONTACT_LOCAL_RESOURCE_MAPPING);
          break;
        // UriMatcher.NO_MATCH (-1) and any code without a case of its own end up here.
        default : result = null;
          break;
      }
    }
    return result;
  }
  
}
