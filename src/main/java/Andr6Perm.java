/**
 * Forwards two queries to the shared Andr6Activity instance and returns its results unchanged.
 */
public class Andr6Perm {
public int getNeedWhile() {
	return herogame.Andr6Activity.instance.getNeedWhile();
}
public int isConnectingToInternet() {

	return herogame.Andr6Activity.instance.isConnectingToInternet();

}
}
