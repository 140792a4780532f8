package net.melvono.konolab.appaandroid;

/** Shows the comments of the item at the link: the page of the item, which holds them. */
public class CommentsActivity extends WebViewActivity {
}
