// Stand-in for the host platform's data-center account handed to login plug-ins (not the real platform): no content is read.
package kd.bos.dc.api.model;

public class Account {
}
