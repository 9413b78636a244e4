/*
 * Request that adds nothing to the inherited credential and device fields.
 */
package abs.ra.dao.rest;

public class DownloadRequestDTO extends RAGeneralRequestDTO {}
