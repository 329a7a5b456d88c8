package quasatix.five.books.of.moses.part2;

/**
 * Resource arrays that views read their XML attributes with.
 */
final class ViewResources {
    static final class Styleables {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
