package wise;

/**
 * SmallWordRef objects only contain the url_id and rating from a reference
 * @see WordReference
 */
public class SmallWordRef implements Comparable {
	public int url_id=-1;
	public float rating;
	
	public SmallWordRef(int url_id_in, float rating_in){
		this.url_id = url_id_in;
		this.rating = rating_in;
	}
	
    /**
     * Orders by highest rating first, and equal ratings by ascending url_id.
     */
    public int compareTo(Object o) {
		float rating_b = ((SmallWordRef) o).rating;
		if (this.rating < rating_b)
		    return 1;
		else if (this.rating == rating_b)
		    return this.url_id - ((SmallWordRef) o).url_id;
		else
		    return -1;
	}	
}
