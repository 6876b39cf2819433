/*
 * Holds one comment as a plain value object. The constructor fills every field once from its ten
 * arguments, and the public fields can then be read or reassigned directly.
 */
package com.brareza.pishgammobile.items;

public class CommentItem {

    public String uniqueId;
    public String entryId;
    public String commentAuthor;
    public String commentDate;
    public String commentMessage;
    public String like;
    public String disLike;
    public String childs;
    public String level;
    public boolean showButtonExpand;

    /**
     * Callers must follow the parameter order, with entryId second, even though the body assigns
     * it later. The like and disLike counts arrive as text, so any arithmetic on them needs
     * parsing first.
     */
    public CommentItem(String uniqueIdI,
                       String entryIdI,
                       String commentAuthorI,
                       String commentDateI,
                       String commentMessageI,
                       String likeI,
                       String disLikeI,
                       String childsI,
                       String levelI,
                       boolean showButtonExpandI) {
        uniqueId = uniqueIdI;
        commentAuthor = commentAuthorI;
        commentDate = commentDateI;
        commentMessage = commentMessageI;
        like = likeI;
        disLike = disLikeI;
        childs = childsI;
        entryId = entryIdI;
        level = levelI;
        showButtonExpand = showButtonExpandI;

    }
}
