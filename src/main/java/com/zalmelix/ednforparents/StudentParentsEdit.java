package com.zalmelix.ednforparents;

/**
 * The revision form for the parent that the "Type" argument names (F father, M mother), with that
 * parent's contact and work fields; posted to save-parents-revision.php. The form itself is
 * StudentProfileEdit's, which reads the Type; this class gives the screen its own tag's type.
 */
public class StudentParentsEdit extends StudentProfileEdit {
}
