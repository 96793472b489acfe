// Stand-in for androidx.appcompat.app.AppCompatActivity (the name the decompiler kept in MainActivity).
package a.a.a;

/**
 * The same activity type as {@link o}; MainActivity is passed where an {@code o} is expected.
 */
public class AppCompatActivity extends o {
}
