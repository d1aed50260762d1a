package com.lanviza;

/**
 * How feedback is collected: a feedback URL opens that page, null opens the in-app screen.
 */
public class FeedbackOptions {

    private final String feedbackUrl;

    private FeedbackOptions(String feedbackUrl) {
        this.feedbackUrl = feedbackUrl;
    }

    public String getFeedbackUrl() {
        return feedbackUrl;
    }

    public static class Builder {
        /**
         * This always builds with a null URL, so these options always select the in-app screen.
         */
        public FeedbackOptions build() {
            return new FeedbackOptions(null);
        }
    }
}
