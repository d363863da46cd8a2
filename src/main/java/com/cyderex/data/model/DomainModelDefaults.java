package com.cyderex.data.model;

/**
 * Default values for domain model elements that are specially coded to build the user model.
 * 
 */
public interface DomainModelDefaults {
  /**
   * These values are matched exactly against descriptor ids, since model lookups use plain string
   * keys.
   */
  interface SpecialAttributes {
    public static final String CREATE_TIMESTAMP = "createTimestamp";
    public static final String UPDATE_TIMESTAMP = "updateTimestamp";
  }

  /**
   * The mapper id of the deletion history followed by its attribute ids.
   */
  interface DeleteHistory {
    /**
     * The OR-Mapper ID used to store information about deletions.
     */
    public static final String ID = "DeleteHistory";
    /**
     * The ID value of the deletion history Object ID.
     */
    public static final String OID_ATTR = "deleteHistoryOid";

    /**
     * The ID Value of the History Object ID.
     */
    public static final String OBJECT_ID_ATTR = "deleteHistoryObjectId";

    /**
     * The ID value of the class object.
     */
    public static final String CLASS_ID_ATTR = "deleteHistoryClassId";
    /**
     * The ID value of the deletion time.
     */
    public static final String DELETED_AT_ATTR = "deleteHistoryDeletedAt";
  }

  /**
   * SECRET_KEY and the association role ids below drop the _ATTR suffix but are ids all the same.
   */
  interface User {
    /**
     * The OR-Mapper ID of User Entity.
     */
    public static final String ID = "User";
    /**
     * The ID value of the User Object ID.
     */
    public static final String OID_ATTR = "userOID";
    /**
     * The ID Value of the username.
     */
    public static final String USERNAME_ATTR = "userName";
    /**
     * The ID value of the password chosen by the user.
     */
    public static final String PASSWORD_ATTR = "password";
    /**
     * The ID Value of email of the user.
     */
    public static final String EMAIL_ATTR = "email";
    /**
     * The ID value of the token assigned to the user.
     */
    public static final String TOKEN_ATTR = "token";
    /**
     * The ID value describing the secret key.
     */
    public static final String SECRET_KEY = "secretKey";
    /**
     * The ID value defining the expiration date of the token.
     */
    public static final String TOKEN_EXP_DATE_ATTR = "tokenExpirationDate";
    /**
     * The ID value of the default role associated with the user.
     */
    public static final String USER_TO_DEFAULT_ROLE_ROLE = "User2DefaultRole";
    /**
     * Association role ids from User to its roles and to its devices.
     */
    public static final String USER_TO_ROLES_ROLE = "User2Role";
    public static final String USER_TO_DEVICE_ROLE = "User2Device";
  }

  interface Role {
    /**
     * The OR-Mapper ID of Role Entity.
     */
    public static final String ID = "Role";
    /**
     * The ID value of the Role Object ID.
     */
    public static final String OID_ATTR = "roleOID";
    /**
     * Attribute id of the role name, then the association role ids leaving Role.
     */
    public static final String NAME_ATTR = "roleName";
    public static final String DEFAULT_ROLE_TO_USER_ROLE = "DefaultRole2User";
    public static final String ROLE_TO_USERS_ROLE = "Role2User";
    /**
     * Same constant names as in ModelElement but different values ("Role2..." here, "...2Role"
     * there), so always qualify with the interface name.
     */
    public static final String ROLE_TO_DEFAULT_MODEL_ELEMENT_ROLE = "Role2DefaultModelElement";
    public static final String MODEL_ELEMENT_TO_ROLES_ROLE = "Role2ModelElement";
  }

  interface ModelElement {
    /**
     * The OR-Mapper ID of ModelElement Entity.
     */
    public static final String ID = "ModelElement";
    /**
     * The ID value of the ModelElement's OR-Mapper Object ID.
     */
    public static final String OID_ATTR = "modelElementOID";
    /**
     * The ID value of the ModelElement's OR-Mapper ID.
     */
    public static final String ID_ATTR = "modelElementID";
    /**
     * The ID value of the ModelElement's OR-Mapper Name.
     */
    public static final String NAME_ATTR = "modelElementName";
    /**
     * The ID value of the ModelElement's role.
     */
    public static final String ROLE_TO_DEFAULT_MODEL_ELEMENT_ROLE = "DefaultModelElement2Role";
    /**
     * The ID value of the ModelElement-to-role association role.
     */
    public static final String MODEL_ELEMENT_TO_ROLES_ROLE = "ModelElement2Role";
  }

  /**
   * Several ids here (PLATFORM_ID, BROWSER_ID) lack the _ATTR suffix used elsewhere; they are
   * still plain id strings.
   */
  interface Device {
    /**
     * The OR-Mapper ID of Device Entity.
     */
    public static final String ID = "Device";
    /**
     * The OR-Mapper ID value of the Device's Device Object ID.
     */
    public static final String DEVICE_OID_ATTR = "deviceOid";
    /**
     * The OR-Mapper ID value of the Device's Device ID.
     */
    public static final String DEVICE_ID_ATTR = "deviceId";
    /**
     * The OR-Mapper ID value of the Device's Notification Device ID.
     */
    public static final String NOTIFICATION_DEVICE_ID_ATTR = "notificationDeviceId";
    /**
     * The OR-Mapper ID value of the Device's Device Model.
     */
    public static final String MODEL_ATTR = "deviceModel";
    /**
     * The OR-Mapper ID value of the Device's Platform ID.
     */
    public static final String PLATFORM_ID = "devicePlatform";
    /**
     * The OR-Mapper ID value of the Device's Platform Version ID.
     */
    public static final String PLATFORM_VERSION_ID = "devicePlatformVersion";
    /**
     * The OR-Mapper ID value of the Device's Browser ID.
     */
    public static final String BROWSER_ID = "deviceBrowser";
    /**
     * The OR-Mapper ID value of the Device to User association.
     */
    public static final String DEVICE_TO_USER = "Device2User";
  }
}
