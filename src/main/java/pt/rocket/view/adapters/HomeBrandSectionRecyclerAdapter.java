package pt.rocket.view.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import pt.rocket.view.R;
import pt.rocket.view.objects.Brand;
import pt.rocket.view.objects.BrandPromoSection;
import pt.rocket.view.utils.RocketImageLoader;

/**
 * The brands tab of the home page: one row per brand section with its title and its brands, three
 * per line, each with logo and name. A tapped brand reaches the listener with the Brand in the
 * view's R.id.brand_tag tag, the section as position and the brand index as id.
 */
public class HomeBrandSectionRecyclerAdapter extends RecyclerView.Adapter<HomeBrandSectionRecyclerAdapter.SectionHolder> {

    private static final int BRANDS_PER_LINE = 3;

    private final Context mContext;
    private final ArrayList<BrandPromoSection> mSections;
    private final AdapterView.OnItemClickListener mListener;

    public HomeBrandSectionRecyclerAdapter(Context context, ArrayList<BrandPromoSection> sections, AdapterView.OnItemClickListener listener) {
        mContext = context;
        mSections = sections;
        mListener = listener;
    }

    static class SectionHolder extends RecyclerView.ViewHolder {
        final TextView mTitle;
        final LinearLayout mBrands;

        SectionHolder(LinearLayout view, TextView title, LinearLayout brands) {
            super(view);
            mTitle = title;
            mBrands = brands;
        }
    }

    @Override
    public SectionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int padding = dp(8);
        LinearLayout view = new LinearLayout(mContext);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setPadding(padding, padding, padding, padding);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView title = new TextView(mContext);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        view.addView(title);
        LinearLayout brands = new LinearLayout(mContext);
        brands.setOrientation(LinearLayout.VERTICAL);
        view.addView(brands);
        return new SectionHolder(view, title, brands);
    }

    @Override
    public void onBindViewHolder(SectionHolder holder, final int position) {
        BrandPromoSection section = mSections.get(position);
        holder.mTitle.setText(section.getTitle());
        holder.mBrands.removeAllViews();
        ArrayList<Brand> brands = section.getBrands();
        LinearLayout line = null;
        for (int i = 0; i < brands.size(); i++) {
            if (i % BRANDS_PER_LINE == 0) {
                line = new LinearLayout(mContext);
                line.setOrientation(LinearLayout.HORIZONTAL);
                holder.mBrands.addView(line);
            }
            line.addView(createBrandView(brands.get(i), position, i),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
    }

    private View createBrandView(Brand brand, final int sectionPosition, final int brandIndex) {
        LinearLayout view = new LinearLayout(mContext);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setGravity(Gravity.CENTER_HORIZONTAL);
        view.setPadding(dp(4), dp(4), dp(4), dp(4));
        ImageView logo = new ImageView(mContext);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.addView(logo, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(64)));
        TextView name = new TextView(mContext);
        name.setGravity(Gravity.CENTER_HORIZONTAL);
        name.setText(brand.getName());
        view.addView(name);
        RocketImageLoader.getInstance().loadImage(brand.getImageUrl(), logo);
        view.setTag(R.id.brand_tag, brand);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onItemClick(null, v, sectionPosition, brandIndex);
                }
            }
        });
        return view;
    }

    private int dp(int value) {
        return (int) (value * mContext.getResources().getDisplayMetrics().density);
    }

    @Override
    public int getItemCount() {
        return mSections.size();
    }
}
